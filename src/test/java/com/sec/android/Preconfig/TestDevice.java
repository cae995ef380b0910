/*
 * Gives each test a way to create device paths and remove them again. Static helpers read back
 * what the app did: dialling calls the receiver directly, the main looper is drained on request,
 * modem requests are read from the FactoryPhone log, and master-clear broadcasts and list items
 * are collected. Each test holds one instance and calls cleanUp from its @After method.
 */
package com.sec.android.Preconfig;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The device paths a case needs (tests run as root), the dialer and what reached the modem. */
class TestDevice {
    /**
     * These are the topmost paths this instance created, so cleanUp removes only what a test
     * added.
     */
    private final List<File> made = new ArrayList<File>();

    void dir(String path) {
        File top = new File(path);
        // Example: dir("/system/csc/XAA") with only / present climbs to /system and records it,
        // and mkdirs builds the rest; if /system already existed, /system/csc is recorded instead.
        while (top.getParentFile() != null && !top.getParentFile().exists()) {
            top = top.getParentFile();
        }
        if (!top.exists()) {
            made.add(top);
        }
        new File(path).mkdirs();
    }

    void file(String path, String content) throws IOException {
        dir(new File(path).getParent());
        File f = new File(path);
        // An existing file is overwritten but not recorded, so cleanUp leaves it with the new
        // content.
        if (!f.exists()) {
            made.add(f);
        }
        try (FileWriter w = new FileWriter(f)) {
            w.write(content);
        }
    }

    static String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(path).toPath()));
    }

    void cleanUp() {
        for (File f : made) {
            // delete removes children first because File.delete fails on a non-empty directory.
            delete(f);
        }
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }

    /** Dials *#*#host#*#* as the dialer broadcasts it, and returns the activity it started, or null. */
    static Intent dial(String host) {
        new PreconfigBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(),
                new Intent("android.provider.Telephony.SECRET_CODE", Uri.parse("android_secret_code://" + host)));
        // Returns null when nothing was started; the recorded intent is consumed, so the next call
        // sees the following one.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The raw OEM RIL requests that reached the modem, in hex. */
    static List<String> modemRequests() {
        List<String> requests = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FactoryPhone")) {
            // FactoryPhone logs each request as this prefix plus space-separated hex bytes; the
            // logs accumulate within a test, so the list is in send order.
            requests.add(item.msg.replace("invokeOemRilRequestRaw: ", ""));
        }
        return requests;
    }

    static Intent masterClear() {
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Returns the first MASTER_CLEAR broadcast, or null if none was sent.
            if ("android.intent.action.MASTER_CLEAR".equals(i.getAction())) {
                return i;
            }
        }
        return null;
    }

    static List<String> items(ListView list) {
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            // Assumes the adapter holds Strings; any other item type throws ClassCastException.
            items.add((String) list.getItemAtPosition(i));
        }
        return items;
    }
}
