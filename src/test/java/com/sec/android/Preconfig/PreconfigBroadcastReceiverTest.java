/*
 * Dials secret codes through TestDevice.dial and checks which activity, if any, the receiver
 * starts, and that a chameleon broadcast with no CODE extra starts no service. The properties set
 * here are read back by CscFeature under the same names.
 */
package com.sec.android.Preconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemProperties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreconfigBroadcastReceiverTest {

    @Test
    public void otherSecretCodeOpensMainScreenInNewTask() {
        Intent started = TestDevice.dial("7733");
        assertEquals(Preconfig.class.getName(), started.getComponent().getClassName());
        // This is checked because the receiver gets the application context, where starting an
        // activity needs the new-task flag.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void specialCodesOpenNothingOutsideTheirSalesCodes() {
        SystemProperties.set("ro.csc.sales_code", "VDF");
        // A null result means no activity was started.
        assertNull(TestDevice.dial("22623277326634424320"));
        assertNull(TestDevice.dial("272837883"));

        // Even with the regional-device feature on, sales code XAC gets nothing for this code.
        SystemProperties.set("CscFeature_Common_EnableRegionalDevice", "true");
        SystemProperties.set("ro.csc.sales_code", "XAC");
        assertNull(TestDevice.dial("272837883"));
    }

    @Test
    public void chameleonWithoutCodeStartsNoService() {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("com.samsung.intent.action.CHAMELEON_PRECONFIG"));
        // Idling delivers the queued broadcast before the service check.
        TestDevice.idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
