// Shows the update state and confirms that this bundle started.
var info = JSON.parse(window.AtrioAndroid.getUpdateInfo());
document.getElementById('update-info').textContent = 'Versão ' + info.version + ' (' + info.buildCode + ')';
window.AtrioAndroid.acknowledgeWebReady();
