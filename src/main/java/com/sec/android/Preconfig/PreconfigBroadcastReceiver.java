/*
 * Starts the Preconfig screens from the secret-code broadcast, choosing one by the host of the
 * code's URI, and forwards the chameleon preconfig broadcast to PreconfigService. The two numeric
 * hosts open their screen only when the device's ro.csc.sales_code passes the matching subclass's
 * check. Any other host opens the base Preconfig screen.
 */
package com.sec.android.Preconfig;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemProperties;
import android.util.Log;

import com.sec.android.app.CscFeature;

public class PreconfigBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("PreconfigBroadcastReceiver", "onReceive Key");
        if (intent.getAction().equals("android.provider.Telephony.SECRET_CODE"))
        {
          Intent i = new Intent("android.intent.action.MAIN");
          // The host of the secret-code URI is what selects the screen.
          String hosts = intent.getData().getHost();
          if ("22623277326634424320".equals(hosts))
          {
              String cscCustomer = SystemProperties.get("ro.csc.sales_code");
              // The launch is refused unless the current sales code appears in one of
              // PreconfigCanada's operator families.
              if (!PreconfigCanada.isCanadaOperator(cscCustomer)) {
                  Log.d("PreconfigBroadcastReceiver","could not start PreconfigCanada : " + cscCustomer);
                  return;
              }
              i.setClass(context, PreconfigCanada.class);
          }
          else if ("272837883".equals(hosts))
          {
              // Needs both the regional-device feature and a sales code listed in
              // PreconfigRegionalDevice's table. The code is passed as the CODE extra, which that
              // activity reads in onCreate.
              if (!CscFeature.getInstance().getEnableStatus("CscFeature_Common_EnableRegionalDevice")) {
                  Log.i("PreconfigBroadcastReceiver","Feature not found : REGIONALDEVICE");
                  return;
              }
              String currentSalesCode = SystemProperties.get("ro.csc.sales_code");
              if (!PreconfigRegionalDevice.isRegionalDevice(currentSalesCode)) {
                  Log.i("PreconfigBroadcastReceiver","It is not RegionalDevice sales code.");
                  return;
              }
              i.setClass(context, PreconfigRegionalDevice.class);
              i.putExtra("CODE", currentSalesCode);
          }
          else {
              i.setClass(context, Preconfig.class);
          }

          // NEW_TASK is required when a receiver's context starts an activity.
          i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          context.startActivity(i);
       } else {
           if (intent.getAction().equals("com.samsung.intent.action.CHAMELEON_PRECONFIG")) {
               Log.d("PreconfigBroadcastReceiver", "CHAMELEON_PRECONFIG_ACTION");
               Intent i = new Intent(context, PreconfigService.class);
               // The service starts only when CODE is present. If a type extra exists, it is
               // replaced with the fixed value "RTN" whatever it held.
               if (intent.hasExtra("CODE")) {
                   Log.d("PreconfigBroadcastReceiver", "CODE: " + intent.getStringExtra("CODE"));
                   i.putExtra("CODE", intent.getStringExtra("CODE"));
                   if (intent.hasExtra("type")) {
                       Log.d("PreconfigBroadcastReceiver", "type: " + intent.getStringExtra("type"));
                       i.putExtra("type", "RTN");
                   }
                   context.startService(i);
               }
           }
       }
   }
}
