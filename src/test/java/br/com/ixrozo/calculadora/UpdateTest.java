/*
 * Exercises the app's web-bundle update flow through host commands and checks the reply texts for
 * state, version and page-length strings. Most tests start an update server with a build code, a
 * web version and a native version, then call checkForUpdate and installUpdate, and some go on to
 * activateUpdate, rollbackUpdate, acknowledgeWebReady or restart. The bundled release is 3.5.0,
 * build 350000, native version 13.
 */
package br.com.ixrozo.calculadora;

import org.junit.Test;

public class UpdateTest extends HostTest {
    /**
     * Tests append a build code, a web version and a native version, as in 360000 3.6.0 13, and
     * sometimes a zip= or key= option.
     */
    private static final String SERVER = "server examples/update-3.6.0 ";
    private static final String INDEX = "request GET " + PAGE + "index.html main";

    private String installed() throws Exception {
        return steps(SERVER + "360000 3.6.0 13", "checkForUpdate", "installUpdate");
    }

    @Test public void infoReportsTheBundledRelease() throws Exception {
        see(host.step("getUpdateInfo"), "\"state\":\"current\"", "\"version\":\"3.5.0\",\"buildCode\":350000", "\"nativeVersion\":13");
    }

    /**
     * With native version 13, build 360000 is above the bundled 350000, so the state is available.
     * The equal build 350000 stays current, and native version 14 gives error.
     */
    @Test public void checkOffersOnlyAHigherBuildForThisNativeVersion() throws Exception {
        see(steps(SERVER + "360000 3.6.0 13", "checkForUpdate"), "\"state\":\"available\"", "\"availableBuildCode\":360000");
        see(steps(SERVER + "350000 3.5.0 13", "checkForUpdate"), "{detail:{\"state\":\"current\"");
        see(steps(SERVER + "360000 3.6.0 14", "checkForUpdate"), "\"state\":\"error\"");
    }

    /**
     * Serving a different folder (zip=) or signing with another key (key=) must fail. The info
     * check afterwards shows that the failed installs left 3.5.0 in place.
     */
    @Test public void installVerifiesTheFilesAndTheKey() throws Exception {
        see(steps(SERVER + "360000 3.6.0 13 zip=src/main/assets", "checkForUpdate", "installUpdate"), "\"state\":\"error\"");
        see(steps(SERVER + "360000 3.6.0 13 key=other", "checkForUpdate", "installUpdate"), "\"state\":\"error\"");
        see(host.step("getUpdateInfo"), "\"version\":\"3.5.0\"");
        see(installed(), "{detail:{\"state\":\"ready\"");
    }

    @Test public void activateServesTheNewBundleUnlessAFileIsOpen() throws Exception {
        installed();
        // A pending saveBackup blocks activation until cancel clears it.
        see(steps("saveBackup [\"{}\",\"b\"]", "activateUpdate"), "Aguarde terminar o salvamento");
        see(steps("cancel", "activateUpdate"), "\"version\":\"3.6.0\",\"buildCode\":360000");
        // A length of 259 is the 3.6.0 bundle's index.html. A length of 1426 is the bundled one.
        see(host.step(INDEX), "length 259");
        see(host.step("acknowledgeWebReady"), "Atualização instalada e pronta para usar.");
        // After acknowledgeWebReady, 3.6.0 is still active 46 seconds later.
        host.step("wait 46000");
        see(host.step("getUpdateInfo"), "\"version\":\"3.6.0\"");
    }

    @Test public void rollbackReturnsToTheBundledAssetsAlsoWithoutAcknowledge() throws Exception {
        installed();
        host.step("activateUpdate");
        see(steps("rollbackUpdate", INDEX), "\"version\":\"3.5.0\"", "length 1426");
        steps(SERVER + "360001 3.6.1 13", "checkForUpdate", "installUpdate", "activateUpdate");
        // Without acknowledgeWebReady, after 46 seconds the app serves the bundled 3.5.0 again.
        see(steps("wait 46000", INDEX), "\"version\":\"3.5.0\"", "length 1426");
    }

    @Test public void restartLoadsTheInstalledBundleAgain() throws Exception {
        steps(SERVER + "360000 3.6.0 13", "checkForUpdate", "installUpdate", "activateUpdate", "acknowledgeWebReady");
        see(steps("restart", INDEX), "started " + PAGE + "index.html", "length 259");
        see(host.step("getUpdateInfo"), "\"version\":\"3.6.0\"");
    }
}
