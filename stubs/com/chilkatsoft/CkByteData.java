/*
 * Stand-in for Chilkat's com.chilkatsoft.CkByteData (Chilkat is not served here):
 * a growable byte buffer.
 */
package com.chilkatsoft;

import java.io.ByteArrayOutputStream;

public class CkByteData {

    private final ByteArrayOutputStream data = new ByteArrayOutputStream();

    public void appendByteArray(byte[] bytes) {
        data.writeBytes(bytes);
    }

    public byte[] toByteArray() {
        return data.toByteArray();
    }
}
