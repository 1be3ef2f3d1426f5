package br.com.ixrozo.calculadora;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BiometricTest extends HostTest {
    private static final String ENABLE = "requestBiometric [\"bio-1\",\"enable\",\"{\\\"session\\\":\\\"a\\\"}\"]";
    private static final String LOGIN = "requestBiometric [\"bio-2\",\"login\",\"{}\"]";

    @Test public void enableKeepsThePayloadBehindAPrompt() throws Exception {
        see(host.step("getBiometricInfo"), "{\"available\":true,\"enabled\":false}");
        see(steps(ENABLE, "prompt ok"), "returned true", "\"id\":\"bio-1\",\"operation\":\"enable\",\"success\":true");
        see(host.step("getBiometricInfo"), "\"enabled\":true");
    }

    @Test public void loginHandsThePayloadBackOnlyAfterASuccessfulPrompt() throws Exception {
        steps(ENABLE, "prompt ok");
        see(steps(LOGIN, "prompt ok"), "\"success\":true,\"payload\":\"{\\\"session\\\":\\\"a\\\"}\"");
        for (String answer : new String[] {"fail", "cancel"}) {
            String out = steps(LOGIN, "prompt " + answer);
            see(out, "\"success\":false", "\"error\"");
            miss(out, "payload");
        }
    }

    @Test public void rotateReplacesThePayloadOfAnEnabledVaultOnly() throws Exception {
        assertEquals("returned false\n", host.step("rotateBiometricSession [\"bio-3\",\"{}\"]"));
        steps(ENABLE, "prompt ok");
        assertEquals("returned true\n", host.step("rotateBiometricSession [\"bio-3\",\"{\\\"session\\\":\\\"b\\\"}\"]"));
        see(steps(LOGIN, "prompt ok"), "\"payload\":\"{\\\"session\\\":\\\"b\\\"}\"");
    }

    @Test public void disableRemovesTheVault() throws Exception {
        steps(ENABLE, "prompt ok");
        see(steps("requestBiometric [\"bio-4\",\"disable\",\"{}\"]", "prompt ok"), "\"operation\":\"disable\",\"success\":true");
        see(host.step("getBiometricInfo"), "\"enabled\":false");
        see(steps(LOGIN, "prompt ok"), "\"success\":false", "\"error\"");
    }

    @Test public void cancelClosesTheOpenPromptAndTheBridgeRefusesBadIds() throws Exception {
        String out = steps(ENABLE, "cancelBiometric", "prompt ok");
        see(out, "no prompt open");
        miss(out, "\"success\":true");
        see(host.step("getBiometricInfo"), "\"enabled\":false");
        assertEquals("returned false\n", host.step("requestBiometric [\"x\",\"enable\",\"{}\"]"));
        see(host.step("prompt ok"), "no prompt open");
    }
}
