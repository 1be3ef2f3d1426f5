package br.com.ixrozo.calculadora;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AuthTest extends HostTest {
    private static final String AUTHORIZE = "https://auth.example/authorize?response_type=code&state=auth-1&redirect_uri=br.com.ixrozo.calculadora%3A%2F%2Fcallback";
    private static final String OPEN = "openAuth0 [\"" + AUTHORIZE + "\",\"auth-1\"]";
    private static final String CALLBACK = "open br.com.ixrozo.calculadora://callback?state=auth-1&code=abc";

    @Test public void signInOpensTheBrowserAndTakesItsCallbackOnce() throws Exception {
        see(host.step(OPEN), "returned true", "started intent " + AUTHORIZE + "#Intent;category=android.intent.category.BROWSABLE;end");
        see(host.step(CALLBACK), "event \"atrio-auth0-result\",{detail:{\"request\":\"auth-1\",\"code\":\"abc\"");
        assertEquals("", host.step(CALLBACK));
    }

    @Test public void turningThePhoneWhileTheBrowserIsOpenKeepsTheSignIn() throws Exception {
        host.step(OPEN);
        host.step("rotate");
        see(host.step(CALLBACK), "event \"atrio-auth0-result\",{detail:{\"request\":\"auth-1\",\"code\":\"abc\"");
    }

    @Test public void callbacksForAnotherStateACancelledOrALateRequestAreIgnored() throws Exception {
        host.step(OPEN);
        assertEquals("", host.step("open br.com.ixrozo.calculadora://callback?state=auth-2&code=abc"));
        see(host.step("open br.com.ixrozo.calculadora://callback?state=auth-1&error=access_denied"), "\"error\":\"access_denied\"");
        host.step(OPEN);
        host.step("cancelAuth0");
        assertEquals("", host.step(CALLBACK));
        host.step(OPEN);
        host.step("wait 600001");
        assertEquals("", host.step(CALLBACK));
    }

    @Test public void authorizeUrlsOutsideTheServiceAreRefused() throws Exception {
        for (String url : new String[] {AUTHORIZE.replace("https:", "http:"), AUTHORIZE.replace("auth.example", "other.example"), AUTHORIZE.replace("state=auth-1&", "")}) {
            assertEquals("returned false\n", host.step("openAuth0 [\"" + url + "\",\"auth-1\"]"));
        }
        assertEquals("returned false\n", host.step("openAuth0 [\"" + AUTHORIZE.replace("auth-1", "x") + "\",\"x\"]"));
    }
}
