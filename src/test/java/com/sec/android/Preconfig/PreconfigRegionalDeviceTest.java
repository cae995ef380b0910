/*
 * Covers the regional-device path. With the feature on and sales code VDF, dialling passes VDF as
 * the CODE extra. The screen then picks the present operator folder, toasts it, deletes ap_key.dat
 * and finishes, and after the looper runs it has sent two modem requests and a master-clear
 * broadcast. A CODE with no matching default folder sends nothing.
 */
package com.sec.android.Preconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemProperties;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PreconfigRegionalDeviceTest {
    private final TestDevice device = new TestDevice();

    @After
    public void tearDown() {
        device.cleanUp();
    }

    @Test
    public void setsOperatorsFirstPresentDefaultAndFactoryResets() throws Exception {
        SystemProperties.set("CscFeature_Common_EnableRegionalDevice", "true");
        SystemProperties.set("ro.csc.sales_code", "VDF");
        device.dir("/system/csc/VDF");
        device.dir("/system/csc/VNN");
        device.file("/efs/imei/ap_key.dat", "1");

        // The feature flag is what lets this code start a screen for VDF;
        // PreconfigBroadcastReceiverTest gets null without it.
        Intent started = TestDevice.dial("272837883");
        assertEquals("VDF", started.getStringExtra("CODE"));
        PreconfigRegionalDevice screen =
                Robolectric.buildActivity(PreconfigRegionalDevice.class, started).setup().get();

        // VNN is reported because its folder exists next to VDF.
        assertEquals("Set Default Voda Operator : VNN", ShadowToast.getTextOfLatestToast());
        assertFalse(new File("/efs/imei/ap_key.dat").exists());
        assertTrue(screen.isFinishing());
        // The looper is idled before the requests are read, so work queued on the main looper has
        // run.
        TestDevice.idle();
        assertEquals(Arrays.asList("06 01 00 09 00 00 56 4e 4e", "0c 01 00 05 02"), TestDevice.modemRequests());
        assertNotNull(TestDevice.masterClear());
    }

    @Test
    public void noDefaultCodeUnderCscSendsNothing() {
        device.dir("/system/csc/VDF");
        // The screen is started directly rather than dialled, with only the VDF folder present.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreconfigRegionalDevice.class)
                .putExtra("CODE", "VDF");

        assertTrue(Robolectric.buildActivity(PreconfigRegionalDevice.class, intent).setup().get().isFinishing());
        // It finishes with no modem request at all.
        assertTrue(TestDevice.modemRequests().isEmpty());
    }
}
