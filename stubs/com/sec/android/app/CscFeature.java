/*
 * Stand-in for the device's CSC feature store, a firmware part that no
 * registry serves. Each feature is read from the system property of the
 * tag's own name.
 */
package com.sec.android.app;

import android.os.SystemProperties;

public class CscFeature {
    private static final CscFeature sInstance = new CscFeature();

    public static CscFeature getInstance() {
        return sInstance;
    }

    public String getString(String tag, String defaultValue) {
        return SystemProperties.get(tag, defaultValue);
    }

    public boolean getEnableStatus(String tag) {
        return SystemProperties.getBoolean(tag, false);
    }
}
