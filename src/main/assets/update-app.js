// Shows the web bundle's update state, offers the update steps and confirms that this bundle started.
function showUpdate(info) {
  document.getElementById('update-info').textContent = 'Versão ' + info.version + ' (' + info.buildCode + ') — '
    + info.state + ': ' + info.message + (info.availableVersion ? ' Nova versão: ' + info.availableVersion : '');
}
window.addEventListener('atrio-update-status', function (event) { showUpdate(event.detail); });
document.querySelectorAll('[data-update]').forEach(function (button) {
  button.addEventListener('click', function () { window.AtrioAndroid[button.dataset.update](); });
});
showUpdate(JSON.parse(window.AtrioAndroid.getUpdateInfo()));
window.AtrioAndroid.acknowledgeWebReady();
