/*
 * Base for the Robolectric tests that plays the host's part. It delivers broadcasts and idles the
 * main looper, starts the service that the boot broadcast asked for, and starts requested screens.
 * Subclasses call boot() first. battery(), send() and open() then drive the running service, while
 * nextStarted(), sent() and the assert helpers read back what the app did.
 */
package com.melrolia.batteryprotect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Runs the app as the host does: boot, the service the receiver asks for, broadcasts, screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestCase {

	Application app;
	ServiceController<DetectBatteryService> service;

	/**
	 * The service keeps its flags and thresholds in static fields, which an earlier test may have
	 * changed. These values are what the tests' temperatures are chosen around: low 0, alarm 55,
	 * normal 60, cool-down 68, max 70.
	 */
	@Before
	public void resetStatics() {
		app = RuntimeEnvironment.getApplication();
		DetectBatteryService.mMaxTempShutDown = false;
		DetectBatteryService.mUserKnowLowTempAlarm = false;
		DetectBatteryService.mAirPlaneModestatus = DetectBatteryService.AirPlaneModeStatus.SET_OFF;
		DetectBatteryService.BATT_LOW_TEMP = 0.0;
		DetectBatteryService.BATT_ALARM_TEMP = 55.0;
		DetectBatteryService.BATT_COOLDOWN_TEMP = 68.0;
		DetectBatteryService.BATT_NORMAL_TEMP = 60.0;
		DetectBatteryService.BATT_MAX_TEMP = 70.0;
	}

	/**
	 * Throws unless the boot broadcast started exactly DetectBatteryService. Only onCreate runs on
	 * the service built with that intent; onStartCommand is never called.
	 */
	void boot() {
		send(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Intent started = shadowOf(app).getNextStartedService();
		if (started == null || !DetectBatteryService.class.getName().equals(started.getComponent().getClassName())) {
			throw new AssertionError("boot started " + started);
		}
		service = Robolectric.buildService(DetectBatteryService.class, started).create();
	}

	/**
	 * Idling runs the receivers queued on the main looper, so their effects can be seen as soon as
	 * this returns.
	 */
	void send(Intent intent) {
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	void battery(double celsius) {
		battery(celsius, 0, BatteryManager.BATTERY_STATUS_UNKNOWN);
	}

	/**
	 * The temperature extra is in tenths of a degree, rounded. For example, 56 becomes 560, -5
	 * becomes -50 and 36.96 becomes 370.
	 */
	void battery(double celsius, int plugged, int status) {
		send(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_TEMPERATURE, (int) Math.round(celsius * 10))
				.putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
				.putExtra(BatteryManager.EXTRA_STATUS, status));
	}

	/** The class name of the next activity the app asked for, or null. */
	String nextStarted() {
		// Each call takes the activity off the queue, so successive calls see later requests. An
		// intent without a component would throw here.
		Intent intent = shadowOf(app).getNextStartedActivity();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	/** Starts, as Android would, the screen the app asked for, which must be of this class. */
	<T extends Activity> T open(Class<T> screen) {
		// Throws unless the next requested activity is of this class. setup() takes the activity
		// through create, start and resume, and the idle then runs any broadcasts it sent.
		Intent intent = shadowOf(app).getNextStartedActivity();
		if (intent == null || !screen.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("asked for " + intent);
		}
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** The extras' values of the broadcasts sent so far with this action, under the given key. */
	List<String> sent(String action, String key) {
		// Covers every broadcast sent through app, including those the tests send themselves. A
		// null key adds an empty string per match, so only the count matters. A missing extra
		// shows as "null".
		List<String> values = new ArrayList<String>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				values.add(key == null ? "" : String.valueOf(intent.getExtras().get(key)));
			}
		}
		return values;
	}

	/** The max-temperature screen cleared its flag and asked for a shutdown without confirmation. */
	void assertShutdownRequested() {
		// KEY_CONFIRM defaults to true here, so a request without that extra fails as well.
		Intent shutdown = shadowOf(app).getNextStartedActivity();
		if (DetectBatteryService.mMaxTempShutDown || shutdown == null
				|| !"android.intent.action.ACTION_REQUEST_SHUTDOWN".equals(shutdown.getAction())
				|| shutdown.getBooleanExtra("android.intent.extra.KEY_CONFIRM", true)) {
			throw new AssertionError("no shutdown without confirmation: " + shutdown);
		}
	}

	/**
	 * A setting that was never written counts as off.
	 */
	boolean airplaneModeOn() {
		return Settings.Global.getInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 1;
	}
}
