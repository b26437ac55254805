// Stand-in for the Carto Mobile SDK's BinaryData: an immutable byte array.
package com.carto.core;

public class BinaryData {
    private final byte[] data;

    public BinaryData(byte[] data) {
        this.data = data == null ? new byte[0] : data.clone();
    }

    public byte[] getData() {
        return data.clone();
    }

    public long getSize() {
        return data.length;
    }
}
