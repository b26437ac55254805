// Stand-in for the Zebra Link-OS SDK's ConnectionException: thrown when a printer connection cannot be used.
package com.zebra.sdk.comm;

public class ConnectionException extends Exception {

    public ConnectionException(String message) {
        super(message);
    }
}
