/*
 * Exercises the settings screen's toggles against the BTCAR preferences, notifications, wake
 * locks, toasts and Bluetooth. Manual starter and speaker modes are accepted only while BtService
 * counts as running, which openWithServiceRunning fakes through the ActivityManager shadow.
 * Without that, each mode shows an alert and stays off. click runs the main looper after every
 * click, so work posted by the screen or the service is done before the asserts.
 */
package com.solmetix.android.driveAndSpeak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.CompoundButton;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences settings = app.getSharedPreferences("BTCAR", Context.MODE_PRIVATE);
	private final NotificationManager notifications =
			(NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	@Test
	public void startStopStartsTheServiceAndStoppingEndsBothModes() {
		// Both modes start on, so opening the screen shows one notification, and stopping must
		// turn both off.
		settings.edit().putString("is_manual_starter", "true").putString("is_speaker_phone", "true").commit();
		BatteryChargerBtActivity screen = openWithServiceRunning();
		assertEquals(1, shadowOf(notifications).size());

		click(screen, R.id.checkStartStop);
		assertEquals(BtService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertFalse(button(screen, R.id.checkManualStarter).isChecked());
		assertFalse(button(screen, R.id.checkAutoSpeaker).isChecked());
		// Modes are stored as the strings true and false, not as booleans.
		assertEquals("false", settings.getString("is_manual_starter", null));
		assertEquals("false", settings.getString("is_speaker_phone", null));
		assertEquals(0, shadowOf(notifications).size());

		click(screen, R.id.checkStartStop);
		assertEquals(BtService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals("Application Started", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void autoCloseBtIsStoredAndShownAgain() {
		// A second screen is built afterwards to show the value is read back from the preferences,
		// not kept by the first screen.
		click(Robolectric.buildActivity(BatteryChargerBtActivity.class).setup().get(), R.id.checkAutoCloseBt);

		assertTrue(settings.getBoolean("auto_close_bt", false));
		assertTrue(button(Robolectric.buildActivity(BatteryChargerBtActivity.class).setup().get(), R.id.checkAutoCloseBt).isChecked());
	}

	@Test
	public void manualStarterHoldsTheScreenAndOffReleasesItUnlessCharging() {
		// Unlike the other tests here, a service is created, because the battery() broadcasts
		// below need it to react.
		Robolectric.buildService(BtService.class).create();
		BatteryChargerBtActivity screen = openWithServiceRunning();

		click(screen, R.id.checkManualStarter);
		assertEquals("true", settings.getString("is_manual_starter", null));
		assertEquals(1, shadowOf(notifications).size());
		// Latest lock after manual mode is switched on; switching it off must release it.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		click(screen, R.id.checkManualStarter);
		assertFalse(lock.isHeld());

		// Charging takes its own lock; turning manual mode on and off again must leave that lock
		// held, and only unplugging releases it.
		BtServiceTest.battery(BatteryManager.BATTERY_STATUS_CHARGING);
		PowerManager.WakeLock chargingLock = ShadowPowerManager.getLatestWakeLock();
		click(screen, R.id.checkManualStarter);
		click(screen, R.id.checkManualStarter);
		assertTrue(chargingLock.isHeld());
		BtServiceTest.battery(BatteryManager.BATTERY_STATUS_DISCHARGING);
		assertFalse(chargingLock.isHeld());
	}

	@Test
	public void manualModesNeedTheService() {
		BatteryChargerBtActivity screen = Robolectric.buildActivity(BatteryChargerBtActivity.class).setup().get();

		// Both modes are tried with no running service, and each click is refused with the same
		// message and leaves its toggle unchecked.
		for (int mode : new int[] {R.id.checkManualStarter, R.id.checkAutoSpeaker}) {
			click(screen, mode);
			assertEquals("Car Speaker util must be enabled",
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			assertFalse(button(screen, mode).isChecked());
		}
	}

	@Test
	public void speakerModeIsStoredAndSharesTheNotificationWithManualMode() {
		BatteryChargerBtActivity screen = openWithServiceRunning();

		click(screen, R.id.checkAutoSpeaker);
		assertEquals("true", settings.getString("is_speaker_phone", null));
		// Manual mode on then off while speaker mode is on leaves one notification, which goes
		// only once speaker mode is off too.
		click(screen, R.id.checkManualStarter);
		click(screen, R.id.checkManualStarter);
		assertEquals(1, shadowOf(notifications).size());
		click(screen, R.id.checkAutoSpeaker);
		assertEquals("false", settings.getString("is_speaker_phone", null));
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void bluetoothToggleSwitchesBluetooth() {
		BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
		BatteryChargerBtActivity screen = Robolectric.buildActivity(BatteryChargerBtActivity.class).setup().get();
		// The adapter starts disabled here, so the first click must enable it.
		assertFalse(bluetooth.isEnabled());

		click(screen, R.id.checkManualBtStarter);
		assertTrue(bluetooth.isEnabled());
		click(screen, R.id.checkManualBtStarter);
		assertFalse(bluetooth.isEnabled());
	}

	private BatteryChargerBtActivity openWithServiceRunning() {
		// One RunningServiceInfo naming BtService, set before the screen is built, is what the
		// screen's running check finds.
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, BtService.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
		return Robolectric.buildActivity(BatteryChargerBtActivity.class).setup().get();
	}

	private static CompoundButton button(BatteryChargerBtActivity screen, int id) {
		return (CompoundButton) screen.findViewById(id);
	}

	private static void click(BatteryChargerBtActivity screen, int id) {
		screen.findViewById(id).performClick();
		// Runs posted work so the screen's and the service's responses have happened before the
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
