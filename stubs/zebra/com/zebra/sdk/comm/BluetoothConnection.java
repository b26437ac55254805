// Stand-in for the Zebra Link-OS SDK's BluetoothConnection: a connection to the stand-in printer that
// BluetoothDiscoverer reports. Other addresses cannot be reached. Bytes written are kept per address and
// can be read back with getWritten.
package com.zebra.sdk.comm;

import com.zebra.sdk.printer.discovery.BluetoothDiscoverer;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class BluetoothConnection {

    private static final Map<String, ByteArrayOutputStream> written = new HashMap<>();

    private final String macAddress;
    private boolean connected;

    public BluetoothConnection(String macAddress) {
        this.macAddress = macAddress;
    }

    public void open() throws ConnectionException {
        if (!BluetoothDiscoverer.STAND_IN_ADDRESS.equalsIgnoreCase(macAddress)) {
            throw new ConnectionException("Could not connect to device: " + macAddress);
        }
        connected = true;
    }

    public void close() throws ConnectionException {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public void write(byte[] data) throws ConnectionException {
        if (!connected) throw new ConnectionException("The connection is not open");
        synchronized (written) {
            written.computeIfAbsent(macAddress.toUpperCase(Locale.ROOT), k -> new ByteArrayOutputStream()).writeBytes(data);
        }
    }

    /** All bytes written to the printer with this address so far, in order. */
    public static byte[] getWritten(String macAddress) {
        synchronized (written) {
            ByteArrayOutputStream out = written.get(macAddress.toUpperCase(Locale.ROOT));
            return out == null ? new byte[0] : out.toByteArray();
        }
    }

    public static void clearWritten() {
        synchronized (written) {
            written.clear();
        }
    }
}
