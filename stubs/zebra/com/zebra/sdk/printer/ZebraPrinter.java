// Stand-in for the Zebra Link-OS SDK's ZebraPrinter: reports the status of the printer behind a connection.
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.ConnectionException;

public interface ZebraPrinter {

    PrinterStatus getCurrentStatus() throws ConnectionException;
}
