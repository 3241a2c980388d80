/*
 * Drives the app-choosing flow end to end on Robolectric. The settings screen's chooser checkbox
 * opens the application list, and a pick there is written to the BTCAR preferences and shown again
 * on the screen. A headset connection then makes BtService start the picked app. A second test
 * checks that unchecking the box wipes both stored keys and the shown label. installLauncherApp
 * registers launcher activities with the shadow package manager, and both the list query and the
 * later launch resolve against them.
 */
package com.solmetix.android.driveAndSpeak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Constructor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AppChooserTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The same preferences file the activity and the service use; Robolectric resets it for each
	 * test, so every test starts with nothing stored.
	 */
	private final SharedPreferences settings = app.getSharedPreferences("BTCAR", Context.MODE_PRIVATE);

	@Test
	public void pickedAppIsStoredShownAndStartedWhenAHeadsetConnects() throws Exception {
		installLauncherApp("com.example.maps", "Maps");
		ComponentName radio = installLauncherApp("com.example.radio", "Radio");
		ActivityController<BatteryChargerBtActivity> screen =
				Robolectric.buildActivity(BatteryChargerBtActivity.class).setup();

		screen.get().findViewById(R.id.checkAppChooser).performClick();
		// The checkbox starts the list for a result, and its recorded intent is reused below so
		// the list is built the way it was asked for.
		ShadowActivity.IntentForResult chooser = shadowOf(screen.get()).getNextStartedActivityForResult();
		assertEquals(AndroidListApplicationsActivity.class.getName(), chooser.intent.getComponent().getClassName());

		AndroidListApplicationsActivity list =
				Robolectric.buildActivity(AndroidListApplicationsActivity.class, chooser.intent).setup().get();
		ListView apps = list.getListView();
		// Without this the shadow ListView has no item views, so the text searches below would
		// find nothing.
		shadowOf(apps).populateItems();
		assertTrue(shadowOf(apps).findIndexOfItemContainingText("Maps") >= 0);
		shadowOf(apps).clickFirstItemContainingText("Radio");

		assertTrue(list.isFinishing());
		assertEquals("com.example.radio", settings.getString("start_app", null));
		assertEquals("Radio", settings.getString("start_app_name", null));
		// Pausing and resuming stands for coming back from the list; the checks after it expect
		// the resumed screen to show the stored pick.
		screen.pause().resume();
		assertTrue(((CheckBox) screen.get().findViewById(R.id.checkAppChooser)).isChecked());
		assertEquals("Radio", ((TextView) screen.get().findViewById(R.id.startingApplication)).getText().toString());

		Robolectric.buildService(BtService.class).create();
		BluetoothDevice headset = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
		// BluetoothClass has no public constructor taking a device class, so the int one is
		// reached by reflection to make the device report a wearable headset.
		Constructor<BluetoothClass> bluetoothClass = BluetoothClass.class.getDeclaredConstructor(int.class);
		bluetoothClass.setAccessible(true);
		shadowOf(headset).setBluetoothClass(bluetoothClass.newInstance(BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET));
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, headset));
		// Broadcasts are delivered on the main looper, so it is run until idle before checking
		// what the service started.
		shadowOf(Looper.getMainLooper()).idle();

		// Only the package was stored, so the started component shows that it was resolved to the
		// Main activity registered by installLauncherApp.
		assertEquals(radio, shadowOf(app).getNextStartedActivity().getComponent());
	}

	@Test
	public void uncheckingTheChooserClearsTheStoredApp() {
		// A pick is stored before the screen opens, so the box starts checked and the click
		// unchecks it.
		settings.edit().putString("start_app", "com.example.radio").putString("start_app_name", "Radio").commit();
		BatteryChargerBtActivity screen = Robolectric.buildActivity(BatteryChargerBtActivity.class).setup().get();

		screen.findViewById(R.id.checkAppChooser).performClick();

		assertFalse(((CheckBox) screen.findViewById(R.id.checkAppChooser)).isChecked());
		assertNull(settings.getString("start_app", null));
		assertNull(settings.getString("start_app_name", null));
		assertEquals("", ((TextView) screen.findViewById(R.id.startingApplication)).getText().toString());
	}

	private ComponentName installLauncherApp(String packageName, String label) {
		ComponentName main = new ComponentName(packageName, packageName + ".Main");
		// loadLabel returns nonLocalizedLabel when it is set, which is how the rows get the text
		// Maps and Radio.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main).nonLocalizedLabel = label;
		// ACTION_MAIN with CATEGORY_LAUNCHER matches the list's query, so without this filter the
		// app would not be listed.
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
		return main;
	}
}
