/*
 * Tests the service path. A chameleon broadcast with a CODE extra starts PreconfigService, which
 * the test then builds from the recorded start intent. With mps_code.dat present, it sends two
 * modem requests, rewrites that file with the derived code without other-write permission, and
 * broadcasts a master clear whose extra depends on a `type` extra. Without mps_code.dat the
 * service stops itself and sends nothing.
 */
package com.sec.android.Preconfig;

import static java.nio.file.attribute.PosixFilePermission.OTHERS_WRITE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PreconfigServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final TestDevice device = new TestDevice();

    @After
    public void tearDown() {
        device.cleanUp();
    }

    /** Broadcasts CHAMELEON_PRECONFIG and runs the service with the intent it was sent. */
    private PreconfigService chameleon(Intent broadcast) {
        app.sendBroadcast(broadcast.setAction("com.samsung.intent.action.CHAMELEON_PRECONFIG"));
        // The first idle delivers the broadcast; getNextStartedService only records the start
        // intent, so the service is built from it below.
        TestDevice.idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PreconfigService.class.getName(), started.getComponent().getClassName());
        PreconfigService service = Robolectric.buildService(PreconfigService.class, started)
                .create().startCommand(0, 1).get();
        TestDevice.idle();
        return service;
    }

    @Test
    public void chameleonSetsCodeAndWipesCache() throws Exception {
        device.file("/efs/imei/mps_code.dat", "XAS");
        device.dir("/sdcard");

        // Example: current code XAS and CODE 310120 end with SPR written to mps_code.dat.
        chameleon(new Intent().putExtra("CODE", "310120"));

        assertEquals(Arrays.asList("06 01 00 09 00 00 53 50 52", "0c 01 00 05 04"), TestDevice.modemRequests());
        assertEquals("SPR", TestDevice.read("/efs/imei/mps_code.dat"));
        assertFalse(Files.getPosixFilePermissions(Paths.get("/efs/imei/mps_code.dat")).contains(OTHERS_WRITE));
        assertTrue(TestDevice.masterClear().getBooleanExtra("WipeCache", false));
        // The marker file is written under /sdcard, which is why that directory was created first.
        assertTrue(new File("/sdcard/check_chameleon.txt").exists());
    }

    @Test
    public void hiddenTypeEndsInMode02AndWipesCustomerPartition() throws Exception {
        device.file("/efs/imei/mps_code.dat", "XAS");

        // Adding a type extra changes the second request and moves the master-clear extra to
        // WipeCustomerPartiotion, matched with that exact spelling.
        chameleon(new Intent().putExtra("CODE", "311870").putExtra("type", "any"));

        assertEquals(Arrays.asList("06 01 00 09 00 00 42 53 54", "0c 01 00 05 02"), TestDevice.modemRequests());
        assertTrue(TestDevice.masterClear().getBooleanExtra("WipeCustomerPartiotion", false));
    }

    @Test
    public void withoutMpsCodeStopsAndSendsNothing() {
        // No mps_code.dat is created in this case.
        PreconfigService service = chameleon(new Intent().putExtra("CODE", "310120"));

        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(TestDevice.modemRequests().isEmpty());
        assertNull(TestDevice.masterClear());
    }
}
