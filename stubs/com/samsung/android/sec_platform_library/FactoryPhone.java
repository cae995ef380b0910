/*
 * Stand-in for the device's link to the modem (OEM RIL), a firmware part that
 * no registry serves. It logs each raw request in hex and answers it as the
 * modem does, by sending the response message to its target.
 */
package com.samsung.android.sec_platform_library;

import android.content.Context;
import android.os.Message;
import android.util.Log;

public class FactoryPhone {
    private static final String LOG_TAG = "FactoryPhone";

    public FactoryPhone(Context context) {
    }

    public void invokeOemRilRequestRaw(byte[] request, Message response) {
        StringBuilder hex = new StringBuilder();
        for (byte b : request) {
            if (hex.length() > 0) {
                hex.append(' ');
            }
            hex.append(String.format("%02x", b));
        }
        Log.i(LOG_TAG, "invokeOemRilRequestRaw: " + hex);
        if (response != null) {
            response.sendToTarget();
        }
    }

    public void disconnectFromRilService() {
        // nothing to close: the stand-in holds no connection
    }
}
