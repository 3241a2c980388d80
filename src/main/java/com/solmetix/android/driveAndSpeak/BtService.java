/*
 * Runs in the background and acts on broadcasts that its two receivers get after onCreate
 * registers them; onDestroy unregisters them. When the battery reports charging, it switches
 * Bluetooth on and holds a dim screen wake lock. When charging stops, it releases the lock and
 * then either disables Bluetooth or opens YesNoDialogActivity, as auto_close_bt decides. Manual
 * mode (isUsing 1, sent by the settings screen) keeps the lock whatever the charger does, and a
 * headset connecting launches the stored start_app. The fields wl, isChargerConnected and
 * isUsingBluetooth carry state from one broadcast to the next.
 */
package com.solmetix.android.driveAndSpeak;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

public class BtService extends Service {
	
	//indicates if using bluetooth(from app)
	private int isUsingBluetooth = 0;
	
	//indicates if charger connected to phone
	private boolean isChargerConnected = false;
	
	//Bluetooth object
	private BluetoothAdapter mBluetoothAdapter;

    /** Called when the service is being created. */
    @Override
    public void onCreate() {
    	// If the adapter is null, then Bluetooth is not supported
    	mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    	
    	// ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current status
    	// at once and a service started while charging acts straight away.
    	registerReceiver(myBatteryReceiver  ,
    			 new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    	
    	//bluetooth receivers
    	registerReceiver(myBatteryReceiver,
    			 new IntentFilter("android.bluetooth.device.action.ACL_CONNECTED"));
    	registerReceiver(myBatteryReceiver,
   			 	 new IntentFilter("android.bluetooth.device.action.ACL_DISCONNECTED"));
    	
    	//receiver of the manual starter toggle
    	registerReceiver(myBatteryReceiver,
    			 	 new IntentFilter("com.solmetix.broadcust.NOT_USING_BLUTOOTH"));
    	
    	registerReceiver(myPhoneCallsReceiver,
       			 new IntentFilter("android.intent.action.NEW_OUTGOING_CALL"));
    	
    	registerReceiver(myPhoneCallsReceiver,
      			 new IntentFilter("android.intent.action.PHONE_STATE"));
	}
    
    /**
     * Reads is_speaker_phone on every call event and only ever turns the speakerphone on, never
     * off.
     */
    private BroadcastReceiver myPhoneCallsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	SharedPreferences settings=context.getSharedPreferences("BTCAR", Context.MODE_PRIVATE);
        	String isPhoneSpeakerString = settings.getString("is_speaker_phone", "false");
    		String action = intent.getAction();

    		if(action.equals("android.intent.action.NEW_OUTGOING_CALL")){
    			if(isPhoneSpeakerString.equals("true")){
    				AudioManager audioManager = (AudioManager)(getSystemService(Context.AUDIO_SERVICE));
	    	    	audioManager.setSpeakerphoneOn(true);
    			}
    	    }else{
	    	    // For incoming calls, the speakerphone is switched on only in the ringing state.
	    	    if(action.equals("android.intent.action.PHONE_STATE")){
	    	    	if(isPhoneSpeakerString.equals("true")){
	    		    	Bundle extras = intent.getExtras();
	    		    	String phoneState = extras.getString(TelephonyManager.EXTRA_STATE);
	    		    	if(phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING)){
	    		    		AudioManager audioManager = (AudioManager)(getSystemService(Context.AUDIO_SERVICE));
		    				audioManager.setSpeakerphoneOn(true);
	    		    	}
	    	    	}
	    	    }
	    	}
        }
    };
    
    /**
     * Handles battery, headset-connection and manual-mode broadcasts. status falls back to UNKNOWN
     * for the non-battery actions but is used only in the battery branch.
     */
    private BroadcastReceiver myBatteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	PackageManager packageManager = context.getPackageManager();
        	int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS,BatteryManager.BATTERY_STATUS_UNKNOWN);
        	SharedPreferences settings=context.getSharedPreferences("BTCAR", Context.MODE_PRIVATE);
        	Boolean isAutoCloseBt = settings.getBoolean("auto_close_bt", false);
        	
    		String action = intent.getAction();
    		if(action.equals("com.solmetix.broadcust.NOT_USING_BLUTOOTH")){
    			Bundle extras = intent.getExtras();
    			if (extras != null) {
    				isUsingBluetooth = extras.getInt("isUsing");
                }
    			if(isUsingBluetooth == 1){
    				keepScreenAwake(context);
    			}
    			
    			if(isUsingBluetooth == 0){
    				if(wl!=null){
	    				// While a charger is connected, the charging branch owns the lock, so it
	    				// is kept here.
	    				if(wl.isHeld() && !isChargerConnected){
	    					releaseScreenAwake(context);
	    				}
    				}
    			}
    		}else if("android.bluetooth.device.action.ACL_CONNECTED".equals(action)){
    			Bundle extras = intent.getExtras();
    			BluetoothDevice bt = (BluetoothDevice)extras.get(
                        BluetoothDevice.EXTRA_DEVICE);
    			// Only a device of the wearable-headset class counts as connecting or
    			// disconnecting.
    			int deviceClass = bt.getBluetoothClass().getDeviceClass();
    			//if bluetooth device is a headset set it as connected
    			if(deviceClass == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET){
    				isBtConnected = true;
    				startApplicationAutomaticly(packageManager,context,intent);
    			}
    		}else if("android.bluetooth.device.action.ACL_DISCONNECTED".equals(action)){
    			Bundle extras = intent.getExtras();
    			BluetoothDevice bt = (BluetoothDevice)extras.get(
                        BluetoothDevice.EXTRA_DEVICE);
    			int deviceClass = bt.getBluetoothClass().getDeviceClass();
    			//if bluetooth device is a headset set it as disconnected
    			if(deviceClass == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET){
    				isBtConnected = false;
    			}
    		}else if(Intent.ACTION_BATTERY_CHANGED.equals(action)) {
    			// an unknown status is treated as charging too
    			if (status == BatteryManager.BATTERY_STATUS_CHARGING ||
    				status == BatteryManager.BATTERY_STATUS_FULL ||
    				status == BatteryManager.BATTERY_STATUS_UNKNOWN){
    				isChargerConnected = true;
    				
    				// While a lock is held, repeated battery broadcasts take no further lock. In
    				// manual mode only Bluetooth is switched on here.
    				if(wl == null || !wl.isHeld() || isUsingBluetooth == 1){
	     				if(mBluetoothAdapter != null){
	    		    		if(!mBluetoothAdapter.isEnabled()){
	    						mBluetoothAdapter.enable();
	    					}
	    				}
	      				if(isUsingBluetooth==0){	
	      					keepScreenAwake(context);
	      				}
    				}
    				
    			}else{
    				// Example unplug with isUsing 0: the lock is held, so it is released. If
    				// Bluetooth is on and isChargerConnected is true, Bluetooth is either disabled
    				// or the dialog opens, and then the flag clears and wl becomes null.
    				if(wl!=null){
    	  				if(wl.isHeld()){
    	  					if(isUsingBluetooth==0){
	    	  					releaseScreenAwake(context);
    	  					}
	  						if(mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() && isChargerConnected){
	  							if(isAutoCloseBt){
	  								mBluetoothAdapter.disable();
	  							}else{
			  						Intent yesNoDialogIntent = 
				       					new Intent(context,YesNoDialogActivity.class);
			  						
			  						yesNoDialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			        				
			        				context.startActivity(yesNoDialogIntent);
	  							}
	  						}
	  						isChargerConnected = false;
    	  				}
    				}
    				// In manual mode wl is kept, so that a later isUsing 0 broadcast can still
    				// find and release the lock.
    				if(isUsingBluetooth==0){
    					wl = null;
    				}
    			}
    		}
        }
    };
    
   /**
    * Reads the package stored under start_app. getLaunchIntentForPackage returns null for a
    * package with no launchable activity, and any exception is swallowed so that a failed launch
    * does not escape the receiver.
    */
   private void startApplicationAutomaticly(PackageManager packageManager,Context context,Intent intent){
	   SharedPreferences settings=context.getSharedPreferences("BTCAR", Context.MODE_PRIVATE);
 		String startAppName = settings.getString("start_app", null);
 		try{
	 		if(startAppName!=null){
		   		Intent newIntent = packageManager.getLaunchIntentForPackage(startAppName);
		   		if(newIntent!=null)
		   			context.startActivity(newIntent);
	 		}
 		}catch(Exception ex){
 			
 		}
 	}
    
    private PowerManager pm = null;
    private PowerManager.WakeLock wl = null;
    
    private boolean isBtConnected = false;
    
    //lock screen on
    private void keepScreenAwake(Context context){
    	
    	pm = (PowerManager) getSystemService(Context.POWER_SERVICE);  
		// A lock already held is kept. Otherwise a new lock with no timeout is acquired and stored
		// in wl. It stays held until releaseScreenAwake or onDestroy.
		if(wl != null && wl.isHeld()){
			return;
		}
		// SCREEN_DIM_WAKE_LOCK keeps the screen on but lets it dim.
		wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");  
		wl.acquire();  
		isScreenAwake = true;
    }
    
    private boolean isScreenAwake = false;
    
    //release lock screen
    private void releaseScreenAwake(Context context){
    	
    	// Expects wl to be non-null and held, which every caller checks before calling.
    	wl.release();
    	isScreenAwake = false;
    }
    
    /**
     * Does nothing, because all of the service's work happens in the receivers registered in
     * onCreate.
     */
    public void onStart(Intent intent, int startId) {
    }
    
    public IBinder onBind(Intent intent) {
        // Returning null means no client can bind to the service.
        return null;
    }
    
    /**
     * Unregisters the receivers and releases the screen lock if it is still held, so neither
     * outlives the service.
     */
    public void onDestroy() {
    	unregisterReceiver(myBatteryReceiver);
    	unregisterReceiver(myPhoneCallsReceiver);

    	if(wl!=null){
	  		if(wl.isHeld()){
	  			wl.release();
	  		}
    	}
    	wl = null;
        super.onDestroy();

    }
}
