/*
 * Variant of Preconfig that limits the list to the operator family containing the code prefilled
 * from the mps file, and finishes when no family matches or no listed directory belongs to it.
 * isCanadaOperator is also used by the broadcast receiver to decide whether this screen may open
 * at all. An install click also deletes the auto-preconfig flag file.
 */
package com.sec.android.Preconfig;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PreconfigCanada extends Preconfig {

    // Canadian sales codes, grouped by operator family
    static String[] sCanadaOperatorLists = { "RCS,RWC,FMC,CHR,MTA",
                                             "TLS,KDO,SPC,PMB",
                                             "BMC,BWA,MTS,VMC,SOL,PCM",
                                             "VTR,GLW,MCT,ESK",
                                           };

    public static boolean isCanadaOperator(String operator) {
        boolean bCanadaOperator = false;
        if (operator != null && operator.length() > 0) {
            for (String list : sCanadaOperatorLists) {
                if (list.contains(operator)) {
                    bCanadaOperator = true;
                    break;
                }
            }
        }
        return bCanadaOperator;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The edit text holds what the base onCreate read from the mps file. When that file is
        // absent the text is empty, no family matches, and the activity finishes.
        String currentOperator = mInputCode.getText().toString();
        if (!updateOperatorListForCanada(currentOperator)) {
            Log.e(LOG_TAG,"[bCanadaOperator=false]SALES_CODE:"+currentOperator);
            finish();
        }
    }

    // Restricts the list to the operator family of the current sales code
    private boolean updateOperatorListForCanada(String currentOperator) {
        boolean bCanadaOperator = false;
        String opratorList = null;
        if (currentOperator != null && currentOperator.length() > 0) {
            for (String list : sCanadaOperatorLists) {
                if (list.contains(currentOperator)) {
                    opratorList = list;
                    break;
                }
            }
        }
        if (opratorList != null) {
            // Works on a copy so that entries can be removed while list_fold is being iterated.
            // With directories {ABC, TLS, KDO} and the current code "TLS", the family
            // "TLS,KDO,SPC,PMB" keeps {TLS, KDO}, and row 0 is checked.
            List<String> newList = new ArrayList<String>(Arrays.asList(list_fold));
            for (String operator : list_fold) {
                if (!opratorList.contains(operator)) {
                    newList.remove(operator);
                }
            }
            if (newList.size() > 0) {
                bCanadaOperator = true;
                // list_fold and the adapter are replaced together, so the positions in
                // onListItemClick still index the filtered array.
                list_fold = newList.toArray(new String[newList.size()]);
                ListView listView = this.getListView();
                listView.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_single_choice, list_fold));
                listView.setItemChecked(newList.indexOf(currentOperator), true);
            }
        }

        return bCanadaOperator;
    }

    @Override
    public void onClick(View v) {
        // Runs after the base handling, so on an install click the flag file is deleted even when
        // the base rejected a short input.
        super.onClick(v);
        switch (v.getId()) {
        case R.id.install_button:
            removeAutoPreconfigFlag();
        default:
            break;
        }
    }

    /**
     * A private copy, because the base class's version is private.
     */
    private void removeAutoPreconfigFlag(){
        File autoPreconfigFlag = new File("/efs/imei/ap_key.dat");
        if(autoPreconfigFlag.exists()){
            boolean result = autoPreconfigFlag.delete();
            Log.i(LOG_TAG, "Remove AutoPreconfigFlag : " + result);
        }
    }
}
