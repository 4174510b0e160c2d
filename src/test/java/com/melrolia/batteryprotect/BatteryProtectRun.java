package com.melrolia.batteryprotect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

/**
 * The start command: runs the app in its host, Robolectric, from boot on, and does the host's
 * part only. mvn test -Dtest=BatteryProtectRun -Dtemps=56,69,50,-5,72
 */
@RunWith(RobolectricTestRunner.class)
public class BatteryProtectRun {

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();
		ShadowApplication host = shadowOf(app);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Robolectric.buildService(DetectBatteryService.class, host.getNextStartedService()).create();

		for (String temperature : System.getProperty("temps", "56,69,50").split(",")) {
			double celsius = Double.parseDouble(temperature.trim());
			System.out.println("== battery at " + celsius + " C, plugged on AC");
			app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
					.putExtra(BatteryManager.EXTRA_TEMPERATURE, (int) Math.round(celsius * 10))
					.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
			int sent = host.getBroadcastIntents().size();
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent screen; (screen = host.getNextStartedActivity()) != null;) {
				if (screen.getComponent() == null) {
					System.out.println("== activity asked for: " + screen.getAction());
					continue;
				}
				System.out.println("== screen started: " + screen.getComponent().getShortClassName());
				Class<? extends Activity> screenClass =
						Class.forName(screen.getComponent().getClassName()).asSubclass(Activity.class);
				Robolectric.buildActivity(screenClass, screen).setup();
				shadowOf(Looper.getMainLooper()).idle();
			}
			List<Intent> broadcasts = host.getBroadcastIntents();
			for (Intent broadcast : broadcasts.subList(sent, broadcasts.size())) {
				System.out.println("== broadcast sent: " + broadcast.getAction()
						+ (broadcast.getExtras() == null ? "" : " " + broadcast.getExtras()));
			}
		}
	}
}
