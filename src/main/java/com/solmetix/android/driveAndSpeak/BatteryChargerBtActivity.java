/*
 * Serves as the settings screen for BtService and keeps the "BTCAR" preferences in step with its
 * controls. On creation it starts BtService if the service is not running. initComponentsValue
 * then copies the stored flags, the Bluetooth adapter state and the service's running state into
 * the controls, and it runs again on every resume. onClick writes each change back with commit,
 * and for manual mode it also sends the NOT_USING_BLUTOOTH broadcast that BtService listens for.
 * sendNotification posts a single shared notification and stores the NotificationManager that
 * later cancel calls rely on.
 */
package com.solmetix.android.driveAndSpeak;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.List;

public class BatteryChargerBtActivity extends Activity implements View.OnClickListener{

	
	/**
	 * Each control has its own click listener set to this activity, and onClick tells the controls
	 * apart by view id.
	 */
	private CheckBox checkAppChooser=null;
	private CheckBox checkStartStop=null;
	private CheckBox checkAutoCloseBt=null;
	private TextView startingApplication = null;
	private ToggleButton checkManualStarter = null;
	private ToggleButton checkManualBtStarter = null;
	private ToggleButton checkAutoSpeaker = null;
	/**
	 * Holds the "BTCAR" file that BtService's receivers also read, so the key names and value
	 * types must match on both sides.
	 */
	private SharedPreferences settings=null;
	/**
	 * Stays null until sendNotification first runs, so every cancel checks it for null first.
	 */
	private NotificationManager mNotificationManager;
	
	//app's notification id
	private static final int NOTIFICATION_ID = 112211;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Starts the service only when getRunningServices does not list BtService.
        if(!isServiceRunning()){
        	startService(new Intent(this, BtService.class));
        }
        setContentView(R.layout.main);
        
        // Must be set before initComponentsValue runs, because that method reads from it straight
        // away.
        settings=getSharedPreferences("BTCAR", MODE_PRIVATE);
        
        checkAppChooser=(CheckBox)findViewById(R.id.checkAppChooser);
        checkStartStop=(CheckBox)findViewById(R.id.checkStartStop);
        checkAutoCloseBt=(CheckBox)findViewById(R.id.checkAutoCloseBt);
        
        startingApplication = (TextView)findViewById(R.id.startingApplication);
        checkManualStarter = (ToggleButton)findViewById(R.id.checkManualStarter);
        checkManualBtStarter = (ToggleButton)findViewById(R.id.checkManualBtStarter);
        checkAutoSpeaker = (ToggleButton)findViewById(R.id.checkAutoSpeaker);
        
        this.checkAppChooser.setOnClickListener(this);
        this.checkStartStop.setOnClickListener(this);
        this.checkAutoCloseBt.setOnClickListener(this);
        this.checkManualStarter.setOnClickListener(this);
        this.checkManualBtStarter.setOnClickListener(this);
        this.checkAutoSpeaker.setOnClickListener(this);
        // onResume calls this again right after onCreate, so on first launch the controls are
        // filled twice.
        initComponentsValue();
        
        
    }
    
    /**
     * Rebuilds every control from stored or live state. The two mode flags are compared with
     * "true", the Bluetooth toggle follows the adapter, and the start/stop box follows the service
     * listing. It also reposts the notification whenever a stored mode is on, so the notification
     * comes back after the screen reloads.
     */
    private void initComponentsValue(){
    	String startApp = settings.getString("start_app_name", "");
    	// These two mode flags are stored as the strings "true"/"false", while auto_close_bt is a
    	// boolean, so each key must be read and written with its matching getter and setter.
    	String isManualStarter = settings.getString("is_manual_starter", "false");
    	String isSpeakerPhone = settings.getString("is_speaker_phone", "false");
    	Boolean isCheckAutoCloseBt = settings.getBoolean("auto_close_bt", false);
    	
    	if(isManualStarter.equals("true")){
    		int icon = R.drawable.icon_notif;        // icon from resources
    		CharSequence tickerText = "Car Speaker Util manual";              // ticker-text
    		String contentTitle = "Close manual Drive and Speak";  // message title
    		String contentText = "Move to setup";      // message text
    		Intent notificationIntent = new Intent(this, BatteryChargerBtActivity.class);
    		
    		sendNotification(this,
    						 notificationIntent,
    						 icon,
    						 tickerText,
    						 contentTitle,
    						 contentText);
    		
    		checkManualStarter.setChecked(true);
    	}else{
    		checkManualStarter.setChecked(false);
    	}
    	

    	checkAutoCloseBt.setChecked(isCheckAutoCloseBt);
    	// getDefaultAdapter returns null on devices without Bluetooth, and then the toggle keeps
    	// its state from the layout.
    	BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    	if (mBluetoothAdapter != null){
    		if(mBluetoothAdapter.isEnabled()){
    			checkManualBtStarter.setChecked(true);
    		}else{
    			checkManualBtStarter.setChecked(false);
    		}
    	}
    	
    	if(isSpeakerPhone.equals("true")){
    		checkAutoSpeaker.setChecked(true);
    		int icon = R.drawable.icon_notif;        // icon from resources
    		CharSequence tickerText = "Car Speaker Util manual";              // ticker-text
    		String contentTitle = "Close manual Drive and Speak";  // message title
    		String contentText = "Move to setup";      // message text
    		Intent notificationIntent = new Intent(this, BatteryChargerBtActivity.class);
    		
    		// With both modes on, this notify replaces the one posted above because both use the
    		// same id.
    		sendNotification(this,
    						 notificationIntent,
    						 icon,
    						 tickerText,
    						 contentTitle,
    						 contentText);
    	}else{
    		checkAutoSpeaker.setChecked(false);
    	}
    	
    	// The default "" means no app is stored, so the box is unchecked and the label is blank.
    	if(startApp.length()>0){
    		checkAppChooser.setChecked(true);
    	}else{
    		checkAppChooser.setChecked(false);
    	}
    	startingApplication.setText(startApp);
    	
    	// Follows the actual running-service list rather than any stored flag.
    	if(isServiceRunning()){
    		checkStartStop.setChecked(true);
    	}else{
    		checkStartStop.setChecked(false);
    	}
    }
    
    @Override
    protected void onResume() {
    	// Rereading here refreshes the controls every time the screen comes back, including after
    	// the app-list activity closes.
    	initComponentsValue();
        super.onResume();
    }

	/**
	 * Each isChecked read here already returns the state after the tap, so each branch acts on the
	 * value the user just chose.
	 */
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.checkStartStop:
				if(this.checkStartStop.isChecked()){
					startService(new Intent(this, BtService.class));
					Toast.makeText(this, "Application Started", Toast.LENGTH_LONG).show();
				}else{
					// Stopping the service also turns manual and speaker modes off, in both the
					// controls and the preferences, and removes their notification, because the
					// receivers that act on those modes run inside BtService.
					stopService(new Intent(this, BtService.class));
					//code to close manual starter/speaker
					this.checkAutoSpeaker.setChecked(false);
					this.checkManualStarter.setChecked(false);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("is_manual_starter", "false");
					editor.putString("is_speaker_phone", "false");
					editor.commit();
					if(mNotificationManager!=null){
						mNotificationManager.cancel(NOTIFICATION_ID);
					}
					Toast.makeText(this, "Application Stoped", Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.checkAutoCloseBt:
			{
				SharedPreferences.Editor editor = settings.edit();
				// BtService reads this flag when charging stops. If it is true, Bluetooth is
				// switched off directly; otherwise YesNoDialogActivity is opened.
				if(this.checkAutoCloseBt.isChecked()){
					editor.putBoolean("auto_close_bt", true);
				}else{
					editor.putBoolean("auto_close_bt", false);
				}
				editor.commit();
				break;
			}
			case R.id.checkAppChooser:
				if(this.checkAppChooser.isChecked()){
					// The box and the label are refreshed from the settings by onResume when this
					// screen returns.
					Intent appListIntent = new Intent(this, AndroidListApplicationsActivity.class);
				    appListIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				    startActivityForResult(appListIntent, 1112211);
				}else{
					SharedPreferences.Editor editor = settings.edit();
					// Putting null removes the key, so both entries fall back to their defaults
					// and the label set below becomes empty.
					editor.putString("start_app", null);
					editor.putString("start_app_name", null);
					editor.commit();
					startingApplication.setText(settings.getString("start_app", ""));
				}
				break;
			case R.id.checkManualStarter:
			{
				SharedPreferences.Editor editor = settings.edit();
				if(this.checkManualStarter.isChecked()){
					// Manual mode depends on the running service, so without it the dialog is
					// shown and the toggle is turned back off.
					if(!this.checkStartStop.isChecked()){
						this.createAlertDialog();
						this.checkManualStarter.setChecked(false);
					}else{
						// Sending isUsing 1 makes BtService hold the screen wake lock, and keeps
						// that lock when the charger is unplugged.
						Intent i = new Intent("com.solmetix.broadcust.NOT_USING_BLUTOOTH");
						i.putExtra("isUsing", 1);
						sendBroadcast(i);
						
						editor.putString("is_manual_starter", "true");
						editor.commit();
	
			    		int icon = R.drawable.icon_notif;        // icon from resources
			    		CharSequence tickerText = "Manual Drive and Speak";              // ticker-text
			    		String contentTitle = "Close manual Drive and Speak";  // message title
			    		String contentText = "Move to setup";      // message text
			    		Intent notificationIntent = new Intent(this, BatteryChargerBtActivity.class);
			    		
			    		sendNotification(this,
			    						 notificationIntent,
			    						 icon,
			    						 tickerText,
			    						 contentTitle,
			    						 contentText);
					}
				}else{
					// Sending isUsing 0 lets BtService release the lock, but only while no charger
					// is connected.
					Intent i = new Intent("com.solmetix.broadcust.NOT_USING_BLUTOOTH");
					i.putExtra("isUsing", 0);
					sendBroadcast(i);
					
					editor.putString("is_manual_starter", "false");
					editor.commit();
					// The notification is shared with speaker mode, so it is cancelled only when
					// speaker mode is off too.
					if(mNotificationManager!=null && !this.checkAutoSpeaker.isChecked()){
						mNotificationManager.cancel(NOTIFICATION_ID);
					}
				}
				break;
			}
			case R.id.checkAutoSpeaker:
				// Only switching speaker mode on needs the running service; switching it off
				// always goes through.
				if(!this.checkStartStop.isChecked() && this.checkAutoSpeaker.isChecked()){
					this.createAlertDialog();
					this.checkAutoSpeaker.setChecked(false);
				}else{
					SharedPreferences.Editor editor = settings.edit();
					// v is checkAutoSpeaker here, because this case runs only for that id.
					if(((ToggleButton)v).isChecked()){
						// myPhoneCallsReceiver in BtService reads this flag on every call
						// broadcast.
						editor.putString("is_speaker_phone", "true");
						editor.commit();
			    		int icon = R.drawable.icon_notif;        // icon from resources
			    		CharSequence tickerText = "Manual Drive and Speak";              // ticker-text
			    		String contentTitle = "Close manual Drive and Speak";  // message title
			    		String contentText = "Move to setup";      // message text
			    		Intent notificationIntent = new Intent(this, BatteryChargerBtActivity.class);
			    		
			    		sendNotification(this,
			    						 notificationIntent,
			    						 icon,
			    						 tickerText,
			    						 contentTitle,
			    						 contentText);
					}else{
						editor.putString("is_speaker_phone", "false");
						editor.commit();
						if(mNotificationManager!=null && !this.checkManualStarter.isChecked()){
							mNotificationManager.cancel(NOTIFICATION_ID);
						}
					}
				}
				break;
			case R.id.checkManualBtStarter:
				// Acts on the adapter directly and stores nothing, and initComponentsValue later
				// sets the toggle again from the adapter's state.
				BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				
		        if(((ToggleButton)v).isChecked()){
		        	if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()){
		        		mBluetoothAdapter.enable();
		        	}
		        }else{
		        	if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()){
		        		mBluetoothAdapter.disable();
		        	}
		        }
				
				break;
		}
	}
	
	/**
	 * Posts, or replaces, the app's single notification under NOTIFICATION_ID, and tapping it
	 * opens notificationIntent. It also stores the NotificationManager that the later cancel calls
	 * depend on.
	 */
	private void sendNotification(Context context,
								  Intent notificationIntent,
								  int icon,
								  CharSequence tickerText,
								  String contentTitle,
								  String contentText){
	    long when = System.currentTimeMillis();		// notification time
	 
	    // the next two lines initialize the Notification, using the parameters
	    Notification mNotification = new Notification(icon, tickerText, when);
	    
	    // Tapping the notification opens notificationIntent, which every caller in this class
	    // points at this settings screen.
	    PendingIntent mContentIntent = 
	    		     PendingIntent.getActivity(context,
	    		    		 0,
	    		    		 notificationIntent, 
	    		    		 0);
	    mNotification.setLatestEventInfo(context, contentTitle, contentText, mContentIntent);

	    // pass the Notification object to the system
	    mNotificationManager =
	    				    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	    // Posting under an id that is already showing replaces that notification rather than
	    // adding a second one.
	    mNotificationManager.notify(NOTIFICATION_ID, mNotification);
	}
	
	//check is service running
	private boolean isServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
	    boolean isServiceRunning=false;
	    List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
	    for (int i = 0; i < services.size(); i++) {
	        if ("com.solmetix.android.driveAndSpeak.BtService".equals(services.get(i).service.getClassName())) {
	        	isServiceRunning=true;
	            break;
	        }
	    }
	    return isServiceRunning;
	}
	
	/**
	 * Tells the user the service must be running, and the empty Ok listener only closes the
	 * dialog.
	 */
	private void createAlertDialog(){
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle("Attention");
		alertDialog.setMessage("Car Speaker util must be enabled");
		alertDialog.setButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		// Showing Alert Message
        alertDialog.show();
	}
}
