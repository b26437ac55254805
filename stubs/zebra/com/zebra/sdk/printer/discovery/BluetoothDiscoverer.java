// Stand-in for the Zebra Link-OS SDK's BluetoothDiscoverer: the discovery finds one stand-in printer,
// reported on the calling thread before discoveryFinished.
package com.zebra.sdk.printer.discovery;

import android.content.Context;

import com.zebra.sdk.comm.ConnectionException;

public class BluetoothDiscoverer {

    public static final String STAND_IN_ADDRESS = "AC:3F:A4:00:00:01";
    public static final String STAND_IN_NAME = "Stand-in printer";

    public static void findPrinters(Context context, DiscoveryHandler handler) throws ConnectionException {
        handler.foundPrinter(new DiscoveredPrinter(STAND_IN_ADDRESS, STAND_IN_NAME));
        handler.discoveryFinished();
    }
}
