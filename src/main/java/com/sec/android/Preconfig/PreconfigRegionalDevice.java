/*
 * Variant of Preconfig that applies a sales code without user choice: it reads the CODE extra,
 * finds the table row listing that code, and applies the first of the row's default codes that has
 * a /system/csc directory. It applies the code through setSalesCode, which starts the modem chain
 * and the mps write, then deletes the flag file and finishes at once. isRegionalDevice lets the
 * broadcast receiver check a code against the same table.
 */
package com.sec.android.Preconfig;

import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class PreconfigRegionalDevice extends Preconfig {
    /**
     * Holds one table row: a name shown in the toast, the comma-joined default codes tried in
     * order, and every sales code that maps to this row.
     */
    static class RegionalDeviceInfo {
        String mOperatorName;
        String mDefaultSalesCode;
        String[] mSalesCodeList;

        RegionalDeviceInfo(String operatorName, String defaultSalesCode, String[] salesCodeList) {
            mOperatorName = operatorName;
            mDefaultSalesCode= defaultSalesCode;
            mSalesCodeList = salesCodeList;
        }
    }

    /**
     * Filled once by the static block. Lookups scan the rows in insertion order, and the first row
     * containing the code wins.
     */
    static ArrayList<RegionalDeviceInfo> sRegionalDeviceInfoList;
    static {
        sRegionalDeviceInfoList = new ArrayList<RegionalDeviceInfo>();
        sRegionalDeviceInfoList.add(new RegionalDeviceInfo("Telefonica", "VIA", new String[]{"XEC","VIA","O2C"}));
        sRegionalDeviceInfoList.add(new RegionalDeviceInfo("Telefonica", "VID", new String[]{"O2U","VID","VIT"}));
        sRegionalDeviceInfoList.add(new RegionalDeviceInfo("Voda", "VNL,VNN", new String[]{"ATL","TCL","VDH","VDI","VDP","VDR","VNL","VOP","OMN","CNX","VD2","VDC","VDF","VGR","VNN","VOD","XFV"}));
        sRegionalDeviceInfoList.add(new RegionalDeviceInfo("H3N", "H3G", new String[]{"H3G","3IE","3NL","DRE","HTS"}));
        sRegionalDeviceInfoList.add(new RegionalDeviceInfo("H3R", "HUI", new String[]{"HUI","HTD","3NN"}));
    }

    /**
     * set default CSC code
     * 
     * @param salesCode
     */
    private void setDefaultCustomer(String salesCode) {
        Log.i(LOG_TAG, "Sales Code : " + salesCode);

        if (salesCode != null) {
            RegionalDeviceInfo info = getRegionalDeviceInfo(salesCode);
            if (info != null) {
                String[] defaultSalesCodeArray = info.mDefaultSalesCode.split(",");
                // set default sales code in CSC
                for (String defaultSalesCode : defaultSalesCodeArray) {
                    final File cscDir = new File("/system/csc/" + defaultSalesCode);
                    if (cscDir.isDirectory()) {
                        Toast.makeText(
                                this,
                                "Set Default " + info.mOperatorName + " Operator : "
                                        + defaultSalesCode, Toast.LENGTH_LONG).show();
                        // setSalesCode removes the flag only when the code equals the feature's
                        // first value, so the flag file is deleted here unconditionally. The
                        // return stops the loop after the first applied default.
                        setSalesCode(defaultSalesCode);
                        removeAutoPreconfigFlag();
                        return;
                    } else {
                        Log.w(LOG_TAG, defaultSalesCode + "is not exist in CSC.");
                    }
                }
                Log.e(LOG_TAG, "There are no defaultSalesCodes in CSC.");
            } else {
                Log.e(LOG_TAG, salesCode + "is not RegionalDevice salescode.");
            }
        }
    }

    /**
     * Matching ignores case, and a null code yields null.
     */
    private static RegionalDeviceInfo getRegionalDeviceInfo(String currentSalesCode) {
        if (currentSalesCode != null) {
            for (RegionalDeviceInfo info : sRegionalDeviceInfoList) {
                for (String customer : info.mSalesCodeList) {
                    if (customer.equalsIgnoreCase(currentSalesCode)) {
                        return info;
                    }
                }
            }
        }
        return null;
    }

    public static boolean isRegionalDevice(String currentSalesCode) {
        return getRegionalDeviceInfo(currentSalesCode) != null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate still builds the list and may finish on its own for a single-CSC
        // layout before the extra is handled.
        super.onCreate(savedInstanceState);
        
        String salesCode = this.getIntent().getStringExtra("CODE");
        if (salesCode != null) {
            setDefaultCustomer(salesCode);
        } else {
            Log.e(LOG_TAG, "CODE is null.");
        }
        // Always finishes, so the list is never used for a choice here.
        finish();
    }

    /**
     * A private copy, because the base class's version is private.
     */
    private void removeAutoPreconfigFlag() {
        final File autoPreconfigFlag = new File("/efs/imei/ap_key.dat");
        if (autoPreconfigFlag.exists()) {
            boolean result = autoPreconfigFlag.delete();
            Log.i(LOG_TAG, "Remove AutoPreconfigFlag : " + result);
        }
    }
}
