/*
 * Checks BtService's reactions to system broadcasts, each sent and then delivered by draining the
 * main looper. Charging enables Bluetooth and takes a wake lock. Unplugging releases the lock,
 * then either switches Bluetooth off when auto_close_bt is true or starts YesNoDialogActivity to
 * ask. Call broadcasts set the speakerphone to match is_speaker_phone, and boot completion starts
 * the service. battery() is shared with SettingsScreenTest.
 */
package com.solmetix.android.driveAndSpeak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class BtServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();

	@Test
	public void chargingHoldsBluetoothAndScreenAndUnplugClosesBluetoothWhenAutoClose() {
		app.getSharedPreferences("BTCAR", Context.MODE_PRIVATE).edit().putBoolean("auto_close_bt", true).commit();
		Robolectric.buildService(BtService.class).create();

		battery(BatteryManager.BATTERY_STATUS_CHARGING);
		assertTrue(bluetooth.isEnabled());
		// Taken right after charging so that the same lock can be checked again after unplugging.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());

		battery(BatteryManager.BATTERY_STATUS_DISCHARGING);
		assertFalse(lock.isHeld());
		assertFalse(bluetooth.isEnabled());
		// With auto close on, no dialog is started.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void unplugWithoutAutoCloseAsksAndOnlyYesClosesBluetooth() {
		// auto_close_bt is not stored in this test, which leads to the dialog path on unplugging.
		Robolectric.buildService(BtService.class).create();
		battery(BatteryManager.BATTERY_STATUS_CHARGING);
		battery(BatteryManager.BATTERY_STATUS_DISCHARGING);

		assertTrue(bluetooth.isEnabled());
		Intent ask = shadowOf(app).getNextStartedActivity();
		assertEquals(YesNoDialogActivity.class.getName(), ask.getComponent().getClassName());

		// Two dialogs are built from the same intent: No first, to show Bluetooth survives it,
		// then Yes, which switches it off.
		YesNoDialogActivity no = Robolectric.buildActivity(YesNoDialogActivity.class, ask).setup().get();
		no.findViewById(R.id.negativeButton).performClick();
		assertTrue(no.isFinishing());
		assertTrue(bluetooth.isEnabled());

		YesNoDialogActivity yes = Robolectric.buildActivity(YesNoDialogActivity.class, ask).setup().get();
		yes.findViewById(R.id.positiveButton).performClick();
		assertTrue(yes.isFinishing());
		assertFalse(bluetooth.isEnabled());
	}

	@Test
	public void callsGoToTheSpeakerOnlyInSpeakerMode() {
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		Intent outgoing = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "5551234");
		Intent ringing = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
		Robolectric.buildService(BtService.class).create();

		// The preference is a string and is compared with String.valueOf of the speaker state:
		// with true both call kinds must turn the speaker on, with false it must stay off.
		for (String speakerMode : new String[] {"false", "true"}) {
			app.getSharedPreferences("BTCAR", Context.MODE_PRIVATE).edit().putString("is_speaker_phone", speakerMode).commit();
			for (Intent call : new Intent[] {outgoing, ringing}) {
				// Reset before each broadcast, so a speaker left on by the previous call cannot
				// pass the check.
				audio.setSpeakerphoneOn(false);
				app.sendBroadcast(call);
				shadowOf(Looper.getMainLooper()).idle();
				assertEquals(speakerMode, String.valueOf(audio.isSpeakerphoneOn()));
			}
		}
	}

	@Test
	public void bootStartsTheService() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(BtService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	static void battery(int status) {
		// Sent sticky, as the platform sends battery changes, so the last status also stays
		// available to later queries.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, status));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
