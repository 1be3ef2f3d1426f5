// Calls the AtrioAndroid bridge for each job and shows every event it dispatches.
var bridge = window.AtrioAndroid;
function show(text) { document.getElementById('log').textContent += text + '\n'; }
['atrio-biometric-result', 'atrio-persona-image', 'atrio-auth0-result', 'atrio-backup-result',
 'atrio-backup-import', 'atrio-pdf-result'].forEach(function (name) {
  window.addEventListener(name, function (event) {
    show(name + ' ' + JSON.stringify(event.detail));
    if (name === 'atrio-persona-image' && event.detail.data) document.getElementById('persona').src = event.detail.data;
  });
});
var count = 0;
function id(prefix) { count += 1; return prefix + '-' + Date.now() + '-' + count; }
var jobs = {
  biometricEnable: function () { return bridge.requestBiometric(id('bio'), 'enable', JSON.stringify({ session: 'local' })); },
  biometricLogin: function () { return bridge.requestBiometric(id('bio'), 'login', '{}'); },
  biometricDisable: function () { return bridge.requestBiometric(id('bio'), 'disable', '{}'); },
  signIn: function () {
    var request = id('auth');
    return bridge.openAuth0('https://auth.example/authorize?response_type=code&state=' + request
      + '&redirect_uri=' + encodeURIComponent('br.com.ixrozo.calculadora://callback'), request);
  },
  saveDraft: function () {
    return bridge.saveLocalDraft(JSON.stringify({ format: 'atrio-local-draft', version: 1, owner: 'guest', email: '',
      workspace: {}, form: {}, editor: {}, baseRevision: null, savedAt: new Date().toISOString() }))
      + ' ' + bridge.getLocalDrafts();
  },
  persona: function () { return bridge.requestPersonaImage(id('persona')); },
  saveBackup: function () { return bridge.saveBackup(JSON.stringify({ drafts: JSON.parse(bridge.getLocalDrafts()) }), 'backup-atrio'); },
  importBackup: function () { return bridge.requestImportBackup(); },
  savePdf: function () { return bridge.savePdf(btoa('%PDF-1.4\n%%EOF\n'), 'relatorio-atrio'); },
  print: function () { return bridge.printReport(); }
};
document.querySelectorAll('[data-job]').forEach(function (button) {
  button.addEventListener('click', function () { show(button.dataset.job + ' → ' + jobs[button.dataset.job]()); });
});
show('biometria ' + bridge.getBiometricInfo());
