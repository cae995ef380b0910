/*
 * Provisions a carrier sales code on the device, then requests a factory reset through the modem
 * and the MASTER_CLEAR broadcast. A start intent carrying a CODE extra is mapped to a three-letter
 * code. That code is sent to the radio as a raw OEM request and written to mps_code.dat, but only
 * if that file already exists. The radio's reply reaches mHandler, which sends a second OEM
 * request for the end mode, and that reply in turn triggers the broadcast. The triggeredByHidden
 * flag, set per start command, picks the end-mode byte and the wipe extras at both later steps.
 */
package com.sec.android.Preconfig;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemProperties;
import android.util.Log;

import com.samsung.android.sec_platform_library.FactoryPhone;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class PreconfigService extends Service {
    private final String LOG_TAG = "PreconfigService";
    private final int SET_RIL_CODE = 1998;
    private final int QUERT_SERVM_DONE = 1008;
    private final byte OEM_FUNCTION_ID_CONFIGURATION = (byte) 12;
    private final byte OEM_CFG_EXEC_DEFAULT = (byte) 1;
    /**
     * Read once at construction; when ro.monkey is true the chain stops after the sales-code
     * reply, so no end-mode request or reset follows.
     */
    private final boolean isDebuggableMonkeyBuild = SystemProperties.getBoolean("ro.monkey", false);
    private final String path_mps = "/efs/imei/mps_code.dat";
    private final String SPRINT_CODE = "310120";
    private final String BOOST_CODE = "311870";
    private final String VIRGIN_CODE = "311490";
    private final String CHECK_CHAMELEON = "/sdcard/check_chameleon.txt";
    /**
     * Set in onStartCommand and read later, asynchronously, by setEndModeData and
     * runAndroidFactoryReset, so it must still hold the value of the start command that began the
     * chain.
     */
    private boolean triggeredByHidden = false;
    /**
     * Created in onCreate; every RIL request in this service and its reply message go through this
     * instance.
     */
    private FactoryPhone mPhone = null;
    /**
     * Created without an explicit Looper, so it runs on the looper of the thread that constructs
     * the service. SET_RIL_CODE arrives as the reply to the sales-code request and
     * QUERT_SERVM_DONE as the reply to the end-mode request; any other what value is ignored.
     */
    public Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case QUERT_SERVM_DONE:
                    runAndroidFactoryReset();
                    return;
                case SET_RIL_CODE:
                    if (!isDebuggableMonkeyBuild) {
                        mPhone.invokeOemRilRequestRaw(
                                setEndModeData(),
                                mHandler.obtainMessage(QUERT_SERVM_DONE));
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    };

    public IBinder onBind(Intent intent) {
        // Start-only service; binding is refused by returning null.
        return null;
    }

    public void onCreate() {
        this.mPhone = new FactoryPhone(this);
    }

    /**
     * Accepts only the exact uppercase strings SPR, BST, XAS and VMU; null or empty yields false.
     */
    private boolean verifyInputCode(String code) {
        if (code != null && !"".equals(code) && ("SPR".equals(code) || "BST".equals(code) || "XAS".equals(code) || "VMU".equals(code))) {
            return true;
        }
        return false;
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(this.LOG_TAG, "Start");
        if (intent != null && intent.hasExtra("CODE")) {
            String code = intent.getStringExtra("CODE");
            // Any other or missing numeric code falls through to XAS, so after this mapping code
            // is always one of the four values verifyInputCode accepts; for example 311870 becomes
            // BST.
            if (SPRINT_CODE.equals(code)) {
                code = "SPR";
            } else if (BOOST_CODE.equals(code)) {
                code = "BST";
            } else if (VIRGIN_CODE.equals(code)) {
                code = "VMU";
            } else {
                code = "XAS";
            }
            Log.d(this.LOG_TAG, "CODE: " + code);
            // Only the presence of the type extra matters, not its value.
            if (intent.hasExtra("type")) {
                this.triggeredByHidden = true;
                Log.d(this.LOG_TAG, "triggeredByHidden: true");
            } else {
                this.triggeredByHidden = false;
                Log.d(this.LOG_TAG, "triggeredByHidden: false");
            }
            BufferedReader br = null;
            FileReader fr = null;
            try {
                File fe = new File(path_mps);
                // The service acts only where the file already exists; its first line is logged
                // but not otherwise used.
                if (fe.exists()) {
                    fr = new FileReader(path_mps);
                    br = new BufferedReader(fr);
                    String current_code = br.readLine();
                    Log.d(this.LOG_TAG, "Comfirm_SALES:" + current_code);
                    br.close();
                    fr.close();
                    // setSalesCode returns after queuing the asynchronous radio request, so
                    // setMpsCode runs without waiting for its reply.
                    if (verifyInputCode(code)) {
                        setSalesCode(code.toUpperCase());
                        setMpsCode(code.toUpperCase());
                    } else {
                        Log.e(this.LOG_TAG, "Code error");
                        stopSelf();
                    }
                } else {
                    Log.e(this.LOG_TAG, "A device has no /efs/imei/mps_code.dat");
                    stopSelf();
                }
            } catch (IOException e) {
                Log.e(this.LOG_TAG, "File error on /efs/imei/mps_code.dat");
                try {
                    br.close();
                    fr.close();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
                stopSelf();
            }
        }
        // An intent without CODE does nothing, and the service is not restarted if the system
        // kills it.
        return START_NOT_STICKY;
    }

    /**
     * Builds a raw OEM request whose payload is the first three characters of code; a code shorter
     * than three characters throws from substring. The 16-bit length field counts the whole
     * message: for SPR, dataFieldSize is 3 + 5 = 8 and the field is 9, matching the 1+1+2+1+1+3
     * bytes written.
     */
    private void setSalesCode(String code) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        String sales = code.substring(0, 3);
        Log.d(this.LOG_TAG, "set CSC code : " + sales);
        try {
            int dataFieldSize = sales.getBytes().length + 5;
            dos.writeByte(6);
            dos.writeByte(1);
            dos.writeShort(dataFieldSize + 1);
            dos.writeByte(0);
            dos.writeByte(0);
            dos.write(sales.getBytes(), 0, sales.getBytes().length);
            // The reply is posted as SET_RIL_CODE, which continues the chain in mHandler.
            this.mPhone.invokeOemRilRequestRaw(bos.toByteArray(), this.mHandler.obtainMessage(SET_RIL_CODE));
            try {
                dos.close();
            } catch (IOException e) {
            }
        } catch (IOException e2) {
            try {
                dos.close();
            } catch (IOException e3) {
            }
        } catch (Throwable th) {
            try {
                dos.close();
            } catch (IOException e3) {
                return;
            }
            throw th;
        }
    }

    /**
     * Overwrites mps_code.dat with the first three characters of code, creating /efs/imei if
     * needed and making the directory and file readable by all users. IOExceptions are swallowed,
     * so a failed write is not reported to the caller.
     */
    private void setMpsCode(String code) {
        BufferedWriter out = null;
        String Sales_str = code.substring(0, 3);
        File verifyDir = new File("/efs/imei");
        try {
            if (!verifyDir.isDirectory()) {
                Log.i(this.LOG_TAG, "No directoy, make imei directoy");
                verifyDir.mkdirs();
            }
            // The false argument applies the permission to every user, not just the owner; the
            // boolean result only controls logging.
            if (verifyDir.setReadable(true, false)) {
                Log.d(this.LOG_TAG, "success setreadable:" + verifyDir.toString());
            }
            if (verifyDir.setExecutable(true, false)) {
                Log.d(this.LOG_TAG, "success setexecutable:" + verifyDir.toString());
            }
            out = new BufferedWriter(new FileWriter(path_mps));
            out.write(Sales_str);
            File SetPermission = new File(path_mps);
            if (SetPermission.setReadable(true, false)) {
                Log.d(this.LOG_TAG, "success setreadable:" + SetPermission.toString());
            }
            if (SetPermission.setExecutable(true, false)) {
                Log.d(this.LOG_TAG, "success setexecutable:" + SetPermission.toString());
            }
            // The single-argument setWritable grants write permission to the owner only.
            if (SetPermission.setWritable(true)) {
                Log.d(this.LOG_TAG, "success setWritable:" + SetPermission.toString());
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        } catch (IOException e2) {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e3) {
                }
            }
        } catch (Throwable th) {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e3) {
                }
            }
            throw th;
        }
    }

    /**
     * Builds the five-byte end-mode request: function id 12, the exec-default byte, a length of 5
     * and one mode byte, 2 for a hidden trigger and 4 otherwise. Returns null if writing or
     * closing fails, and mHandler passes that result straight to invokeOemRilRequestRaw.
     */
    private byte[] setEndModeData() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeByte(OEM_FUNCTION_ID_CONFIGURATION);
            dos.writeByte(OEM_CFG_EXEC_DEFAULT);
            dos.writeShort(5);
            if (this.triggeredByHidden) {
                Log.d(this.LOG_TAG, "setEndModeData() case RTN- 0x02");
                dos.writeByte(2);
            } else {
                Log.d(this.LOG_TAG, "setEndModeData() case Chameleon- 0x04");
                dos.writeByte(4);
            }
            try {
                dos.close();
            } catch (IOException e) {
                return null;
            }
            return bos.toByteArray();
        } catch (IOException e2) {
            Log.e(this.LOG_TAG, "IOException in setEndModeData");
            try {
                dos.close();
            } catch (IOException e3) {
            }
            return null;
        } catch (Throwable th) {
            try {
                dos.close();
            } catch (IOException e4) {
                return null;
            }
            throw th;
        }
    }

    /**
     * Broadcasts MASTER_CLEAR with WipeCustomerPartiotion for a hidden trigger, or with WipeCache
     * otherwise.
     */
    private void runAndroidFactoryReset() {
        Intent i = new Intent("android.intent.action.MASTER_CLEAR");
        if (this.triggeredByHidden) {
            Log.d(this.LOG_TAG, "FactoryReset");
            Log.d(this.LOG_TAG, "WipeCustomerPartiotion");
            i.putExtra("WipeCustomerPartiotion", true);
        } else {
            Log.d(this.LOG_TAG, "WipeCache");
            i.putExtra("WipeCache", true);
            // In the non-hidden case the marker file on /sdcard must exist before the broadcast;
            // if creating it throws, the method returns and no reset broadcast is sent.
            try {
                File cscfile = new File(this.CHECK_CHAMELEON);
                if (!cscfile.exists()) {
                    Log.d(this.LOG_TAG, "create CHECK_CHAMELEON file");
                    cscfile.createNewFile();
                }
            } catch (Exception e) {
                Log.e(this.LOG_TAG, "Failed to create CHECK_CHAMELEON file: ", e);
                return;
            }
        }
        sendBroadcast(i);
    }
}
