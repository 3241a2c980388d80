/*
 * Verifies the launcher entry point: the activity resolved from the manifest starts BtService on
 * opening. It also shows the app pick and the manual starter mode already stored in the
 * preferences, along with the one notification that manual mode brings.
 */
package com.solmetix.android.driveAndSpeak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as the launcher does: its MAIN/LAUNCHER activity, resolved from the manifest. */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

	@Test
	public void launcherOpensSettingsScreenStartsServiceAndShowsStoredSettings() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Stored before launch, so the screen must read them while it is set up.
		app.getSharedPreferences("BTCAR", Context.MODE_PRIVATE).edit()
				.putString("start_app", "com.example.maps")
				.putString("start_app_name", "Maps")
				.putString("is_manual_starter", "true")
				.commit();

		// The class is looked up from the resolved intent rather than named, so the test follows
		// whatever the manifest marks as launcher.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher =
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();

		assertEquals(BtService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertTrue(((CheckBox) screen.findViewById(R.id.checkAppChooser)).isChecked());
		assertEquals("Maps", ((TextView) screen.findViewById(R.id.startingApplication)).getText().toString());
		assertTrue(((ToggleButton) screen.findViewById(R.id.checkManualStarter)).isChecked());
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// One notification, from manual starter mode being on.
		assertEquals(1, shadowOf(notifications).size());
	}
}
