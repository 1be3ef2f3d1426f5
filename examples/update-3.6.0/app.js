// Example update bundle: logs the events that the app sends to the page.
['atrio-update-status', 'atrio-biometric-result', 'atrio-auth0-result'].forEach(function (name) {
  window.addEventListener(name, function (event) {
    document.getElementById('log').textContent += name + ' ' + JSON.stringify(event.detail) + '\n';
  });
});
