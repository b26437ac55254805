// Stand-in for the Zebra Link-OS SDK's ZebraPrinterFactory: a printer over an open connection, whose status
// needs the connection to be still open.
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.BluetoothConnection;
import com.zebra.sdk.comm.ConnectionException;

public class ZebraPrinterFactory {

    public static ZebraPrinter getInstance(BluetoothConnection connection) throws ConnectionException {
        if (!connection.isConnected()) throw new ConnectionException("The connection is not open");
        return () -> {
            if (!connection.isConnected()) throw new ConnectionException("The connection is not open");
            return new PrinterStatus();
        };
    }
}
