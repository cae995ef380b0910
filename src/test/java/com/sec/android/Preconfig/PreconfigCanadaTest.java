/*
 * Opens the Canadian selection screen by dialling its code with sales code RCS and four CSC
 * folders present. It then checks the offered operators and the checked item, and that install
 * sends one modem request and deletes ap_key.dat. A current code outside that family makes the
 * screen finish during setup.
 */
package com.sec.android.Preconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemProperties;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class PreconfigCanadaTest {
    private static final String CANADA_CODE = "22623277326634424320";
    private final TestDevice device = new TestDevice();

    @After
    public void tearDown() {
        device.cleanUp();
    }

    /**
     * The sales code, folders and mps_code.dat are all put in place before dialling, so they exist
     * when the receiver and the screen run; `current` becomes the file's contents.
     */
    private PreconfigCanada open(String current) throws Exception {
        SystemProperties.set("ro.csc.sales_code", "RCS");
        for (String code : new String[] {"RCS", "RWC", "TLS", "XAC"}) {
            device.dir("/system/csc/" + code);
        }
        device.file("/efs/imei/mps_code.dat", current);
        Intent started = TestDevice.dial(CANADA_CODE);
        assertEquals(PreconfigCanada.class.getName(), started.getComponent().getClassName());
        // setup() runs create through resume, so the list is filled and any finish() from creation
        // is already visible.
        return Robolectric.buildActivity(PreconfigCanada.class, started).setup().get();
    }

    @Test
    public void listsCurrentOperatorFamilyAndInstallRemovesFlag() throws Exception {
        device.file("/efs/imei/ap_key.dat", "1");
        PreconfigCanada screen = open("RWC");

        ListView list = screen.getListView();
        // Only RCS and RWC are offered although TLS and XAC folders exist too; they are compared
        // as sets, so list order is not asserted.
        assertEquals(new HashSet<>(Arrays.asList("RCS", "RWC")), new HashSet<>(TestDevice.items(list)));
        assertTrue(list.isItemChecked(TestDevice.items(list).indexOf("RWC")));
        assertFalse(screen.isFinishing());

        shadowOf(list).performItemClick(TestDevice.items(list).indexOf("RCS"));
        screen.findViewById(R.id.install_button).performClick();
        // Exactly one request is expected here, with no idle() run first.
        assertEquals(Collections.singletonList("06 01 00 09 00 00 52 43 53"), TestDevice.modemRequests());
        assertFalse(new File("/efs/imei/ap_key.dat").exists());
    }

    @Test
    public void closesWhenCurrentCodeIsNotCanadian() throws Exception {
        // Current code XAC finishes the screen.
        assertTrue(open("XAC").isFinishing());
    }
}
