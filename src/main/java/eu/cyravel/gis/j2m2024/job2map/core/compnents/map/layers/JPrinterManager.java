/*
 * Keeps one process-wide JPrinterManager that maps each request id to a JPrinter. It creates the
 * printer on the first request for an id and returns that same instance on later calls.
 */
package eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers;

import eu.cyravel.gis.j2m2024.job2map.core.JPrinter;

import java.util.HashMap;

/**
 * Singleton provider class that keeps all JPrinters.
 */
public class JPrinterManager {

    private static JPrinterManager sInstance;

    private HashMap<String, JPrinter> printerMap = new HashMap<>();

    private JPrinterManager() {
    }

    public static synchronized JPrinterManager getInstance() {
        if (sInstance == null) {
            synchronized (JPrinterManager.class) {
                if (sInstance == null) {
                    sInstance = new JPrinterManager();
                }
            }
        }
        return sInstance;
    }

    public JPrinter getPrinter(String requestId) {
        JPrinter jPrinter;
        // The first call for an id builds and stores the printer; repeated ids reuse it, so state
        // on a JPrinter persists across calls.
        if (!printerMap.containsKey(requestId)) {
            jPrinter = new JPrinter(requestId);
            printerMap.put(requestId, jPrinter);
        } else {
            jPrinter = printerMap.get(requestId);
        }
        return jPrinter;
    }
}
