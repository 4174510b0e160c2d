/*
 * Drives the app through a list of battery temperatures and prints what it does. After boot, each
 * temperature becomes one battery-changed broadcast on AC power. Each screen the app then asks for
 * is opened as Android would open it, and the broadcasts the app sent in reply are listed. Android
 * log lines go to standard out as well.
 */
package com.melrolia.batteryprotect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/**
 * The start command: runs the app in its host, Robolectric, from boot on, and does the host's
 * part only. mvn test -Dtest=BatteryProtectRun -Dtemps=56,69,50,-5,72
 */
public class BatteryProtectRun extends HostTestCase {

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		boot();
		// Without -Dtemps the run uses 56, 69 and 50. Each value is trimmed and parsed as degrees,
		// so a value that is not a number throws and ends the run.
		for (String temperature : System.getProperty("temps", "56,69,50").split(",")) {
			double celsius = Double.parseDouble(temperature.trim());
			System.out.println("== battery at " + celsius + " C, plugged on AC");
			// The +1 skips the battery broadcast that the next line sends itself, so only the
			// app's replies are listed. For example, with 3 broadcasts recorded so far, the
			// battery broadcast lands at index 3 and listing starts at index 4.
			int sent = shadowOf(app).getBroadcastIntents().size() + 1;
			battery(celsius, BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_STATUS_UNKNOWN);
			// Repeats until no started activity is left, because opening a screen idles the looper
			// and can queue further screens. An intent with no component, such as an action-only
			// request, is taken off the queue and printed, since there is no class to build.
			for (Intent screen; (screen = shadowOf(app).peekNextStartedActivity()) != null;) {
				if (screen.getComponent() == null) {
					System.out.println("== activity asked for: " + shadowOf(app).getNextStartedActivity().getAction());
					continue;
				}
				System.out.println("== screen started: " + screen.getComponent().getShortClassName());
				// asSubclass throws if the requested component is not an Activity.
				open(Class.forName(screen.getComponent().getClassName()).asSubclass(Activity.class));
			}
			List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
			for (Intent broadcast : broadcasts.subList(sent, broadcasts.size())) {
				System.out.println("== broadcast sent: " + broadcast.getAction()
						+ (broadcast.getExtras() == null ? "" : " " + broadcast.getExtras()));
			}
		}
	}
}
