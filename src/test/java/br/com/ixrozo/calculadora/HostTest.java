package br.com.ixrozo.calculadora;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs each test against the start's Host, as a steps file would. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    static final String PAGE = "https://appassets.androidplatform.net/assets/";
    Host host;

    @Before public void start() { host = new Host(); }

    @After public void close() { host.close(); }

    String steps(String... lines) throws Exception {
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(host.step(line));
        return out.toString();
    }

    static void see(String out, String... parts) {
        for (String part : parts) assertTrue(out, out.contains(part));
    }

    static void miss(String out, String... parts) {
        for (String part : parts) assertFalse(out, out.contains(part));
    }
}
