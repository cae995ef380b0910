/*
 * Tests the main screen opened by 7733. It lists operator folders under /system/csc and checks the
 * current code, and it refuses a single-CSC layout. On install it sends a modem request, writes
 * mps_code.dat and may delete ap_key.dat, depending on the auto-configuration type. After the
 * looper runs, it sends a second request and a master clear. Install with nothing chosen only
 * toasts.
 */
package com.sec.android.Preconfig;

import static java.nio.file.attribute.PosixFilePermission.OTHERS_WRITE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemProperties;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class PreconfigTest {
    private final TestDevice device = new TestDevice();

    @After
    public void tearDown() {
        device.cleanUp();
    }

    private Preconfig open() {
        return Robolectric.buildActivity(Preconfig.class, TestDevice.dial("7733")).setup().get();
    }

    /** Installs TMB from the list of XAA and TMB, with the auto-preconfig flag set. */
    private void installTmb(String autoConfigurationType) throws Exception {
        device.dir("/system/csc/XAA");
        device.dir("/system/csc/TMB");
        device.file("/efs/imei/ap_key.dat", "1");
        SystemProperties.set("CscFeature_Common_AutoConfigurationType", autoConfigurationType);
        Preconfig screen = open();
        ListView list = screen.getListView();
        // TMB is found by index because list order is not asserted.
        shadowOf(list).performItemClick(TestDevice.items(list).indexOf("TMB"));
        screen.findViewById(R.id.install_button).performClick();
    }

    @Test
    public void mainScreenListsCscFoldersAndChecksCurrentCode() throws Exception {
        device.dir("/system/csc/XAA");
        device.dir("/system/csc/TMB");
        device.dir("/system/csc/TMOB");
        // ABC is a plain file and TMOB has four letters; neither is listed, so only XAA and TMB
        // are expected.
        device.file("/system/csc/ABC", "");
        device.file("/efs/imei/mps_code.dat", "TMB");

        Preconfig screen = open();

        ListView list = screen.getListView();
        assertEquals(new HashSet<>(Arrays.asList("XAA", "TMB")), new HashSet<>(TestDevice.items(list)));
        assertTrue(list.isItemChecked(TestDevice.items(list).indexOf("TMB")));
        // The input field is prefilled with the code read from mps_code.dat.
        assertEquals("TMB", ((EditText) screen.findViewById(R.id.input_code)).getText().toString());
    }

    @Test
    public void singleCscToastsAndCloses() throws Exception {
        // A customer.xml file directly under /system/csc makes the screen treat the layout as
        // single CSC.
        device.file("/system/csc/customer.xml", "");

        Preconfig screen = open();

        assertEquals("PreconfigUI does not support SingleCSC.", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void installTellsModemWritesCodeAndFactoryResets() throws Exception {
        installTmb("TMB,XAA");

        // Right after the click only one request has been logged; the second one is read after
        // idle() below.
        assertEquals(Collections.singletonList("06 01 00 09 00 00 54 4d 42"), TestDevice.modemRequests());
        assertEquals("TMB", TestDevice.read("/efs/imei/mps_code.dat"));
        assertFalse(Files.getPosixFilePermissions(Paths.get("/efs/imei/mps_code.dat")).contains(OTHERS_WRITE));
        // With type "TMB,XAA" the flag file is deleted, while
        // installKeepsAutoPreconfigFlagForOtherCodes shows that "XAA,TMB" keeps it.
        assertFalse(new File("/efs/imei/ap_key.dat").exists());
        TestDevice.idle();
        assertEquals("0c 01 00 05 02", TestDevice.modemRequests().get(1));
        assertNotNull(TestDevice.masterClear());
    }

    @Test
    public void installKeepsAutoPreconfigFlagForOtherCodes() throws Exception {
        installTmb("XAA,TMB");

        assertTrue(new File("/efs/imei/ap_key.dat").exists());
    }

    @Test
    public void installWithNothingChosenSendsNothingAndCancelCloses() throws Exception {
        device.dir("/system/csc/XAA");
        Preconfig screen = open();

        screen.findViewById(R.id.install_button).performClick();
        // With nothing checked and no mps_code.dat the input is empty, so install fails the length
        // check and sends nothing.
        assertEquals("Must be THREE chars.", ShadowToast.getTextOfLatestToast());
        assertTrue(TestDevice.modemRequests().isEmpty());

        screen.findViewById(R.id.cancel_button).performClick();
        assertTrue(screen.isFinishing());
    }
}
