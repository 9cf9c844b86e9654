/*
 * Replaces PrintManager.print when a test lists this class in its Config shadows, and keeps the
 * job name, adapter and attributes in static fields. Because these fields are static, they keep
 * the last recorded job across tests until the next print.
 */
package de.syridex.digitalesregal.showcase;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the print service (no printer exists here): records the job that reaches PrintManager.print. */
@Implements(PrintManager.class)
public class PrintServiceStandIn {
    static String jobName;
    static PrintDocumentAdapter adapter;
    static PrintAttributes attributes;

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes printAttributes) {
        jobName = printJobName;
        adapter = documentAdapter;
        attributes = printAttributes;
        // Callers receive no PrintJob object.
        return null;
    }
}
