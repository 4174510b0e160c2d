/*
 * Checks how DetectBatteryService reacts to battery, call, cool-down and shutdown broadcasts and
 * to its own destruction. Each test boots through HostTestCase and sends broadcasts. It then
 * asserts on the screens requested, the broadcasts sent, status-bar flags, notifications and
 * global settings. Thresholds and flags are static fields of the service that HostTestCase resets
 * before each test, so a test may set one beforehand and read it back afterwards.
 */
package com.melrolia.batteryprotect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.StatusBarManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowStatusBarManager;
import org.robolectric.shadows.ShadowSystemProperties;

public class DetectBatteryServiceTest extends HostTestCase {

	private static final String ALARM = BatteryAlarmActivity.class.getName();
	private static final String COOLDOWN = BatteryCoolDownActivity.class.getName();
	private static final String MAXTEMP = BatteryMaxTempActivity.class.getName();
	/**
	 * The service sends this action with a Screen_ONOFF extra; the tests read it back through
	 * sent().
	 */
	private static final String SCREEN = "com.melrolia.action.Phone_BatteryProtect_Screen";
	/**
	 * The service listens for this action; its CoolDown_Mode extra is relayed to the phone under
	 * another action.
	 */
	private static final String COOLDOWN_MODE = "com.melrolia.action.BatteryProtect_CoolDown_Mode";

	/**
	 * 52 lies above the 50 set here but below the 55 that resetStatics sets, so the alarm screen
	 * proves that 50 survived boot while ProjectInfo returned an empty configuration.
	 */
	@Test
	public void withoutDeviceConfigTheThresholdsKeepTheirValues() {
		DetectBatteryService.BATT_ALARM_TEMP = 50.0;
		assertEquals("", ProjectInfo.ProjectInfo(app));
		boot();
		battery(52);
		assertEquals(50.0, DetectBatteryService.BATT_ALARM_TEMP, 0);
		assertEquals(ALARM, nextStarted());
	}

	/**
	 * Uses the reset thresholds: alarm 55, cool-down 68, normal 60, max 70. At 56 the service also
	 * broadcasts one finish request, reports screen ON and blocks status-bar expansion. At 57 the
	 * cool-down screen is asked for again, although 57 is under both 68 and 60. The second 50 asks
	 * for nothing because the normal screen was already shown.
	 */
	@Test
	public void highTemperaturesOpenAlarmCoolDownAndNormalScreens() {
		boot();
		battery(50);
		assertNull(nextStarted());
		battery(56);
		assertEquals(ALARM, nextStarted());
		assertEquals(1, sent("ACTION_ACTIVITY_FINISH", null).size());
		assertEquals(Arrays.asList("ON"), sent(SCREEN, "Screen_ONOFF"));
		assertTrue((statusBarFlags() & StatusBarManager.DISABLE_EXPAND) != 0);
		battery(50);
		assertNormalScreen(DetectBatteryService.BatteryNormalStatus.EXIT_ALARM_MODE);
		battery(69);
		assertEquals(COOLDOWN, nextStarted());
		battery(57);
		assertEquals("a cool-down stays one under the cool-down threshold", COOLDOWN, nextStarted());
		battery(50);
		assertNormalScreen(DetectBatteryService.BatteryNormalStatus.EXIT_COOLDOWN_MODE);
		battery(50);
		assertNull(nextStarted());
	}

	/**
	 * Takes the next started activity off the queue, so it throws if none was started. The
	 * ENTER_NORMAL_STATUS extra must name the mode that was left.
	 */
	private void assertNormalScreen(DetectBatteryService.BatteryNormalStatus left) {
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(BatteryNormalActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(left, intent.getSerializableExtra("ENTER_NORMAL_STATUS"));
	}

	private int statusBarFlags() {
		ShadowStatusBarManager statusBar = Shadow.extract(app.getSystemService(Context.STATUS_BAR_SERVICE));
		return statusBar.getDisableFlags();
	}

	/**
	 * Registers a home activity so the launcher package can be resolved. It fakes six running
	 * tasks whose base packages are the names in running. The expected array follows that order:
	 * only the game and the maps packages are force-stopped, while the launcher, this app,
	 * com.android.phone and com.android.deskclock stay.
	 */
	@Test
	public void coolDownForceStopsOtherAppsButHomePhoneClockAndItself() {
		ResolveInfo home = new ResolveInfo();
		home.activityInfo = new ActivityInfo();
		home.activityInfo.packageName = "com.example.launcher";
		home.activityInfo.name = "com.example.launcher.Home";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
		String[] running = {"com.example.game", "com.example.launcher", "com.melrolia.batteryprotect",
				"com.android.phone", "com.android.deskclock", "com.example.maps"};
		List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<ActivityManager.RunningTaskInfo>();
		for (String name : running) {
			ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
			task.baseActivity = new ComponentName(name, name + ".Main");
			tasks.add(task);
		}
		ShadowActivityManager activityManager = shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
		activityManager.setTasks(tasks);
		boot();
		battery(69);
		assertEquals(COOLDOWN, nextStarted());
		boolean[] stopped = new boolean[running.length];
		for (int i = 0; i < running.length; i++) {
			stopped[i] = activityManager.isPackageForceStopped(running[i]);
		}
		assertArrayEquals(new boolean[] {true, false, false, false, false, true}, stopped);
	}

	/**
	 * 72 is above the max of 70. The reading of 30 asks for the max-temperature screen again,
	 * which open() proves, and it reports no second screen ON. Only after the button requests a
	 * shutdown does 50 lead to the normal screen.
	 */
	@Test
	public void maxTemperatureReopensItsScreenUntilItsButtonIsPressed() {
		boot();
		battery(72);
		assertEquals(MAXTEMP, nextStarted());
		battery(30);
		assertEquals(Arrays.asList("ON"), sent(SCREEN, "Screen_ONOFF"));
		open(BatteryMaxTempActivity.class).findViewById(R.id.maxtemp_activity_button).performClick();
		assertShutdownRequested();
		battery(50);
		assertNormalScreen(DetectBatteryService.BatteryNormalStatus.EXIT_MAX_TEMP_MODE);
	}

	/**
	 * With the emergency-call property set, 72 still sets mMaxTempShutDown. No screen is queued
	 * after 56, 72 and 72, and no Screen_ONOFF broadcast is sent.
	 */
	@Test
	public void anEmergencyCallKeepsEveryScreenClosed() {
		ShadowSystemProperties.override("persist.gsmapp.emgy.prog", "true");
		boot();
		battery(56);
		battery(72);
		assertTrue(DetectBatteryService.mMaxTempShutDown);
		battery(72);
		assertNull(nextStarted());
		assertTrue(sent(SCREEN, "Screen_ONOFF").isEmpty());
	}

	/**
	 * A plugged battery that is not charging at 56 shows the hot warning with its icon, title and
	 * text. Charging over USB clears it, and a full battery at -5 shows it again. Unplugging at 30
	 * leaves it in place. Plugging back in at 30 while discharging clears it.
	 */
	@Test
	public void chargingWarningShowsWhileTheBatteryCannotChargeAtItsTemperature() {
		boot();
		battery(56, BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_STATUS_NOT_CHARGING);
		Notification warning = warning();
		assertNotNull(warning);
		assertEquals(R.drawable.fih_stat_sys_battery_hot, warning.icon);
		assertEquals(app.getString(R.string.fih_battery_protect_batterywaringtitle_adding_txt),
				warning.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(app.getString(R.string.fih_battery_protect_batterywaringmessagehight1_adding_txt),
				warning.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		battery(56, BatteryManager.BATTERY_PLUGGED_USB, BatteryManager.BATTERY_STATUS_CHARGING);
		assertNull("still charging", warning());
		battery(-5, BatteryManager.BATTERY_PLUGGED_USB, BatteryManager.BATTERY_STATUS_FULL);
		assertNotNull(warning());
		battery(30, 0, BatteryManager.BATTERY_STATUS_DISCHARGING);
		assertNotNull("unplugged changes nothing", warning());
		battery(30, BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_STATUS_DISCHARGING);
		assertNull(warning());
	}

	/**
	 * Looks the warning up by the fixed notification id under which the service posts it.
	 */
	private Notification warning() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(17302822);
	}

	/**
	 * Broadcasts from this app's own context are relayed as ON and then OFF. One sent from another
	 * installed package's context is not relayed. That broadcast bypasses send(), so the looper is
	 * idled here by hand.
	 */
	@Test
	public void coolDownModeIsRelayedToThePhone() throws Exception {
		boot();
		send(new Intent(COOLDOWN_MODE).putExtra("CoolDown_Mode", "ON"));
		send(new Intent(COOLDOWN_MODE).putExtra("CoolDown_Mode", "OFF"));
		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.other";
		shadowOf(app.getPackageManager()).installPackage(other);
		app.createPackageContext(other.packageName, 0).sendBroadcast(new Intent(COOLDOWN_MODE).putExtra("CoolDown_Mode", "ON"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("another app without the permission is not heard", Arrays.asList("ON", "OFF"),
				sent("com.melrolia.action.Phone_BatteryProtect_CoolDownMode", "CoolDown_Mode"));
	}

	/**
	 * Ending a call outside cool-down mode leaves airplane mode off. Once cool-down mode is ON,
	 * the same call end turns it on. It then broadcasts AIRPLANE_MODE_CHANGED with state true and
	 * records that the app set it.
	 */
	@Test
	public void aCallEndingInCoolDownModeTurnsAirplaneModeOn() {
		boot();
		endCall();
		assertFalse("not in cool-down mode", airplaneModeOn());
		send(new Intent(COOLDOWN_MODE).putExtra("CoolDown_Mode", "ON"));
		endCall();
		assertTrue(airplaneModeOn());
		assertEquals(Arrays.asList("true"), sent(Intent.ACTION_AIRPLANE_MODE_CHANGED, "state"));
		assertEquals(DetectBatteryService.AirPlaneModeStatus.SET_ON_BY_BATTERY_AP, DetectBatteryService.mAirPlaneModestatus);
	}

	@Test
	public void aCallEndingInCoolDownModeOnADualSimPhoneTurnsAirplaneModeOn() {
		// With persist.multisim.config set to dsds, a call ending in cool-down mode still turns
		// airplane mode on.
		ShadowSystemProperties.override("persist.multisim.config", "dsds");
		boot();
		send(new Intent(COOLDOWN_MODE).putExtra("CoolDown_Mode", "ON"));
		endCall();
		assertTrue(airplaneModeOn());
	}

	/**
	 * Moves to off-hook first, so that the step to idle is a call ending and the service's
	 * registered listener sees both states.
	 */
	private void endCall() {
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
	}

	/**
	 * After the alarm has reported ON and disabled expansion, the dismiss broadcast clears every
	 * status-bar flag and reports screen OFF.
	 */
	@Test
	public void dismissingTheScreenEnablesTheStatusBarAgain() {
		boot();
		battery(56);
		send(new Intent("com.melrolia.action.BatteryProtect_NoBatteryProtectScreen"));
		assertEquals(StatusBarManager.DISABLE_NONE, statusBarFlags());
		assertEquals(Arrays.asList("ON", "OFF"), sent(SCREEN, "Screen_ONOFF"));
	}

	/**
	 * The first shutdown happens while airplane mode was turned on outside the app, with the
	 * status still SET_OFF, and leaves it on. The cool-down screen then turns airplane mode on for
	 * the app, and the second shutdown turns it off.
	 */
	@Test
	public void shutdownTurnsOffOnlyTheAirplaneModeThisAppTurnedOn() {
		boot();
		Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
		send(new Intent(Intent.ACTION_SHUTDOWN));
		assertTrue("the user's airplane mode stays", airplaneModeOn());

		Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
		battery(69);
		open(BatteryCoolDownActivity.class);
		assertTrue(airplaneModeOn());
		send(new Intent(Intent.ACTION_SHUTDOWN));
		assertFalse(airplaneModeOn());
	}

	/**
	 * Destroying the service reports both screen and cool-down mode OFF. A later reading of 56
	 * opens nothing, because the service no longer hears battery broadcasts.
	 */
	@Test
	public void destroyingTheServiceSwitchesThePhoneScreensOffAndStopsListening() {
		boot();
		service.destroy();
		assertEquals(Arrays.asList("OFF"), sent(SCREEN, "Screen_ONOFF"));
		assertEquals(Arrays.asList("OFF"), sent("com.melrolia.action.Phone_BatteryProtect_CoolDownMode", "CoolDown_Mode"));
		battery(56);
		assertNull(nextStarted());
	}
}
