/*
 * Stand-in for the system's print spooler, a device part that Robolectric lacks: while a print
 * service is there, print() keeps the job's name and media size for the host to read; with none,
 * it throws.
 */
package br.com.ixrozo.calculadora;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PrintManager.class)
public class PrintManagerStandIn {
    static final List<String> JOBS = new ArrayList<>();
    static volatile boolean service = true;

    @Implementation protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
        if (!service) throw new IllegalStateException("No print service");
        if (adapter == null) throw new IllegalArgumentException("documentAdapter cannot be null");
        synchronized (JOBS) { JOBS.add(name + " " + attributes.getMediaSize().getId()); }
        return null;
    }
}
