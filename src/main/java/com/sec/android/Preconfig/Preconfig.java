/*
 * Lets a technician choose a three-letter sales code from the subdirectories of /system/csc, sends
 * it to the radio through FactoryPhone's raw OEM RIL request, and stores it in the mps file.
 * onCreate builds the single-choice list from the directory names and preselects the code already
 * in the mps file. A list click sets userInput, and the install button passes it to setSalesCode.
 * The modem work runs as a chain on mHandler: the sales-code request replies with message 1998,
 * which sends the end-mode packet, and that reply (1008) broadcasts a master clear. The subclasses
 * reuse onCreate, list_fold, mInputCode and setSalesCode.
 */
package com.sec.android.Preconfig;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.sec_platform_library.FactoryPhone;
import com.sec.android.app.CscFeature;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;

public class Preconfig extends ListActivity implements View.OnClickListener {
    String LOG_TAG = "Preconfig";
    /**
     * Read once when the class loads. When true, the handler stops after the sales-code reply, so
     * no end-mode packet is sent and no factory reset happens.
     */
    private static final boolean isDebuggableMonkeyBuild = SystemProperties.getBoolean("ro.monkey", false);

    protected EditText mInputCode;
    /**
     * Stays empty until a list click or an mps-file match sets it, so install with nothing chosen
     * is rejected by the length check in onClick.
     */
    String userInput = "";

    /**
     * Created in onCreate before any button can send a request, and disconnected in onDestroy.
     */
    private FactoryPhone mFactoryPhone = null;

    /**
     * Replaced in onCreate by the directory names. Its indices must match the adapter's positions,
     * because onListItemClick indexes it directly.
     */
    String[] list_fold = { "" };

    /**
     * The feature value is read as a comma-separated list, and only its first element is compared
     * with the chosen code.
     */
    private static String TAG_CSCFEATURE_AUTOPRECONFIG = "CscFeature_Common_AutoConfigurationType";
    String path_csc = "/system/csc";
    String path_mps = "/efs/imei/mps_code.dat";

    /**
     * Message 1998 is the reply to _setSalesCode's request and sends the end-mode packet. Its
     * reply, 1008, triggers the factory reset, so the two steps always run in that order.
     */
    public Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1998:
                    if (isDebuggableMonkeyBuild) {
                        return;
                    }
                    byte[] buf = setEndModeData();
                    mFactoryPhone.invokeOemRilRequestRaw(buf,
                            mHandler.obtainMessage(1008));
                    break;
                case 1008:
                    runAndroidFactoryReset();
                    break;
            }
        }
    };

    /**
     * Builds a 5-byte packet: class byte 12, byte 1, a big-endian short 5 and data byte 2, giving
     * 0C 01 00 05 02. The length field equals the whole packet size. Returns null if a write or
     * the close throws.
     */
    byte[] setEndModeData() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        byte value1 = 0;
        byte class_id = 0;

        byte[] endModeData = null;

        try {
            // write PreDefined Header for oem ril request handler
            class_id = 12;

            dos.writeByte(class_id);
            dos.writeByte(0x01);
            dos.writeShort(5);

            value1 = 2;

            // write data
            dos.writeByte(value1);

        } catch (IOException e) {
            Log.d(LOG_TAG, "IOException in getServMQueryData!!!");
            e.printStackTrace();
            return endModeData;
        } finally {
            try {
                dos.close();
            } catch (IOException ioe) {
                ioe.printStackTrace();
                return endModeData;
            }
        }
            // The bytes are taken after the close, which still works because ByteArrayOutputStream
            // keeps its buffer after being closed.
            endModeData = baos.toByteArray();
            return endModeData;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFactoryPhone = new FactoryPhone(this);


        setContentView(R.layout.main);

        mInputCode = findViewById(R.id.input_code);

        View InstallButton = findViewById(R.id.install_button);
        InstallButton.setOnClickListener(this);

        View CancelButton = findViewById(R.id.cancel_button);
        CancelButton.setOnClickListener(this);

        TextView view = findViewById(R.id.empty);
        File fp = new File(path_csc);
        // listFiles returns null when the path is missing or is not a directory. In that case all
        // the setup below is skipped: no adapter is set and nothing is prefilled.
        File[] files = fp.listFiles();
        if (files != null) {
            // Counts subdirectories. Zero means the single-CSC layout, which this screen rejects
            // with a toast before finishing.
            int Singlecheck = 0;
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    Singlecheck++;
                }
            }
            Log.d(LOG_TAG, "Singlecheck count : " + Singlecheck);
            if (Singlecheck == 0) {
                Toast.makeText(this, "PreconfigUI does not support SingleCSC.", Toast.LENGTH_LONG).show();
                finish();
            } else {
                if (fp.exists()) {
                    // Keeps only directories whose names are exactly three characters long. A
                    // directory named "ABC" is listed, while "common", or a plain file named
                    // "ABC", is dropped. File.list gives no guaranteed order.
                    list_fold = fp.list(new FilenameFilter() {
                        public boolean accept(File dir, String list) {
                            String path = path_csc+"/"+list;
                            File f = new File(path);
                            if (f.isDirectory() && list.length() == 3) {
                                return true;
                            }
                            return false;
                        }
                    });
                    Log.d(LOG_TAG, "OK - CSC_File Path");
                } else {
                    Log.d(LOG_TAG, "Error - CSC_File Path");
                }
                setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, list_fold));
                ListView listView = getListView();
                // Turning off item focus lets row taps reach onListItemClick.
                listView.setItemsCanFocus(false);
                listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                // The mps file is written by _setMpsCode without a newline, so its first line is
                // the whole stored code. That code fills the input box, and the matching list row
                // is checked and copied to userInput. An empty file makes readLine return null,
                // which matches no row.
                File verifyFile = new File(path_mps);
                try {
                    if (verifyFile.exists()) {
                        FileReader f_mps = new FileReader(path_mps);
                        BufferedReader in_mps = new BufferedReader(f_mps);
                        String Comfirm_Sales = null;
                        try {
                            Comfirm_Sales = in_mps.readLine();
                            Log.d(LOG_TAG, "Comfirm_SALES:" + Comfirm_Sales);
                            mInputCode.setText(Comfirm_Sales);
                            for (int i = 0; i < list_fold.length; i++) {
                                if (list_fold[i].equals(Comfirm_Sales) ) {
                                    listView.setItemChecked(i, true);
                                    userInput = Comfirm_Sales;
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            if (in_mps != null) {
                                try {
                                    in_mps.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (f_mps != null) {
                                try {
                                    f_mps.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }catch(IOException e){
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the RIL connection that FactoryPhone opened in onCreate.
        mFactoryPhone.disconnectFromRilService();
        super.onDestroy();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The position maps straight into list_fold, so any code that replaces the adapter must
        // replace list_fold to match, as PreconfigCanada does.
        userInput = list_fold[position];
        Log.d(LOG_TAG, "onListItemClick = " + position);
        super.onListItemClick(l, v, position, id);
    }

    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.install_button:
            // The checked value is userInput, set by list clicks or the mps match, not the text in
            // the edit box.
            if (userInput.length() < 3) {
                Log.i(LOG_TAG, "to short input!!");
                Toast.makeText(this, "Must be THREE chars.", Toast.LENGTH_SHORT).show();
            } else {
                setSalesCode(userInput);
            }
            break;
        case R.id.cancel_button:
            finish();
            break;
        default:
            break;
        }
    }

    /**
     * Uppercases the code and compares it, ignoring case, with the first element of the feature
     * value, whose default is "DISABLE". With a feature value "ABC,1" and the input "abc", both
     * sides are "ABC", so the auto-preconfig flag file is deleted before the code is sent.
     */
    protected void setSalesCode(String salesCode) {
        final String s = salesCode.toUpperCase();

        final String cscCustomerCode = CscFeature.getInstance().getString(
                TAG_CSCFEATURE_AUTOPRECONFIG, "DISABLE").split(",")[0];
        if (cscCustomerCode.equalsIgnoreCase(s)) {
            removeAutoPreconfigFlag();
        }

        // _setSalesCode only starts the asynchronous request chain, so the mps file is written
        // here without waiting for the modem reply.
        _setSalesCode(s);
        _setMpsCode(s);
    }

    /**
     * For the code "ABC" the packet is class byte 6, type byte 1, the short 9 (3 code bytes + 5,
     * plus 1), two zero bytes, then the three code bytes. That is 2+2+2+3 = 9 bytes, so the length
     * field equals the total size.
     */
    private void _setSalesCode(final String code) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        byte[] buf = null;

        // substring throws on codes shorter than three characters. onClick's length check and the
        // three-letter defaults in PreconfigRegionalDevice keep callers at three or more, and any
        // longer code is cut to its first three characters.
        final String s = code.substring(0, 3);
        Log.d(LOG_TAG, "set user input code : " + s);
        try {
            int class_id = 6;
            int type = 1;
            int dataFiledSize = s.getBytes().length + 5;

            // Write PreDefined Header (2 Byte)
            dos.writeByte(class_id);
            dos.writeByte(type);
            // data filed size (2 Bytes)
            // : code size 5 Byte + string size (from user input)
            dos.writeShort(dataFiledSize + 1);

            // CodeLen_U16 (2 Bytes) should be set 0
            dos.writeByte(0);
            dos.writeByte(0);
            // code (n Bytes)
            dos.write(s.getBytes(), 0, s.getBytes().length);

            buf = baos.toByteArray();

            // The reply arrives on mHandler as message 1998, which continues the chain with the
            // end-mode packet.
            mFactoryPhone.invokeOemRilRequestRaw(buf,
                    mHandler.obtainMessage(1998));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                dos.close();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }

    /**
     * Creates /efs/imei if it is missing and opens it to read and search for all users. It then
     * writes the first three characters of the code and sets the file readable and executable for
     * all users and writable by its owner. Failures are only logged.
     */
    private void _setMpsCode(final String code) {
        BufferedWriter out = null;
        String Sales_str = code.substring(0, 3);
        File verifyDir = new File("/efs/imei");

        try {
            if (!verifyDir.isDirectory()) {
                Log.e(LOG_TAG, "No directoy, make imei directoy");
                verifyDir.mkdirs();
            }
            if (verifyDir.setReadable(true, false))
                Log.e(LOG_TAG, "success setreadable:" + verifyDir.toString());
            if (verifyDir.setExecutable(true, false))
                Log.e(LOG_TAG, "success setexecutable:" + verifyDir.toString());
            out = new BufferedWriter(new FileWriter(path_mps));
            // No line terminator is written, so onCreate's readLine returns exactly the three
            // characters.
            out.write("" + Sales_str);

            File SetPermission = new File(path_mps);

            if (SetPermission.setReadable(true, false))
                Log.e(LOG_TAG, "success setreadable:" + SetPermission.toString());
            if (SetPermission.setExecutable(true, false))
                Log.e(LOG_TAG, "success setexecutable:" + SetPermission.toString());
            if (SetPermission.setWritable(true))
                Log.e(LOG_TAG, "success setWritable:" + SetPermission.toString());

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reached only from message 1008, that is, after the modem has answered the end-mode packet.
     */
    private void runAndroidFactoryReset() {
        Intent intent = new Intent(Intent.ACTION_MASTER_CLEAR);
        sendBroadcast(intent);
        Log.d(LOG_TAG, "send MASTER_CLEAR intent to do factoryreset");
    }

    /**
     * Deletes the auto-preconfig flag file if it exists and logs whether the delete worked. It is
     * private, so each subclass keeps its own copy.
     */
    private void removeAutoPreconfigFlag(){
        final File autoPreconfigFlag = new File("/efs/imei/ap_key.dat");
        if(autoPreconfigFlag.exists()){
            boolean result = autoPreconfigFlag.delete();
            Log.i(LOG_TAG, "Remove AutoPreconfigFlag : " + result);
        }
    }
}
