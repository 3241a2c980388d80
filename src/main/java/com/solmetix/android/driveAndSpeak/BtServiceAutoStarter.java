/*
 * Starts BtService by explicit component name for any broadcast it receives, whatever that
 * broadcast's action.
 */
package com.solmetix.android.driveAndSpeak;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class BtServiceAutoStarter extends BroadcastReceiver {
	   @Override
	   public void onReceive(Context context, Intent intent){   
	      Intent serviceIntent = new Intent();

	      // The service is named by a string literal, which must match BtService's full class
	      // name.
	      ComponentName comp = new ComponentName(context.getPackageName(), "com.solmetix.android.driveAndSpeak.BtService");
	      serviceIntent.setComponent(comp);
	     
	      context.startService(serviceIntent);
	   }
	}
