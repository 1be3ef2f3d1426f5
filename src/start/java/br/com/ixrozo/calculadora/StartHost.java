/*
 * The start: launches MainActivity under Robolectric and plays the steps file named by the system
 * property "steps", printing each step and what it gave (see Host and the README).
 */
package br.com.ixrozo.calculadora;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartHost {
    @Test public void run() throws Exception {
        Host host = new Host();
        System.out.print(host.started());
        for (String line : Files.readAllLines(Paths.get(System.getProperty("steps")))) {
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            System.out.print(host.step(line));
        }
        host.close();
    }
}
