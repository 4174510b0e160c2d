/*
 * Exercises the screens the service asks for. Each test brings the service to a temperature and
 * opens the requested activity through open(). It then checks the screen's button, key handling
 * and timer, and what the screen changes in Wi-Fi, airplane mode and the app's broadcasts.
 */
package com.melrolia.batteryprotect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;

public class ScreensTest extends HostTestCase {

	private static final String DISMISS = "com.melrolia.action.BatteryProtect_NoBatteryProtectScreen";
	private static final String COOLDOWN_MODE = "com.melrolia.action.BatteryProtect_CoolDown_Mode";

	/**
	 * The button sends exactly one dismiss broadcast and finishes the alarm screen.
	 */
	@Test
	public void alarmButtonDismissesTheScreen() {
		boot();
		battery(56);
		Activity alarm = open(BatteryAlarmActivity.class);
		alarm.findViewById(R.id.alarm_activity_button).performClick();
		assertEquals(1, sent(DISMISS, null).size());
		assertTrue(alarm.isFinishing());
	}

	/**
	 * Back, home and volume-up are consumed on both down and up, while power is passed on. The
	 * screen finishes only when the finish broadcast arrives.
	 */
	@Test
	public void alarmConsumesEveryKeyButPowerAndClosesOnFinishBroadcast() {
		boot();
		battery(56);
		Activity alarm = open(BatteryAlarmActivity.class);
		for (int key : new int[] {KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_HOME, KeyEvent.KEYCODE_VOLUME_UP}) {
			assertTrue(alarm.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key)));
			assertTrue(alarm.onKeyUp(key, new KeyEvent(KeyEvent.ACTION_UP, key)));
		}
		assertFalse(alarm.onKeyDown(KeyEvent.KEYCODE_POWER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_POWER)));
		assertFalse(alarm.isFinishing());
		send(new Intent("ACTION_ACTIVITY_FINISH"));
		assertTrue(alarm.isFinishing());
	}

	/**
	 * Opening the cool-down screen broadcasts cool-down mode ON, turns Wi-Fi off and turns
	 * airplane mode on as the app's own doing. Its button asks for the emergency dialer and leaves
	 * the screen open.
	 */
	@Test
	public void coolDownScreenTurnsWlanOffAndAirplaneModeOnAndDialsEmergency() {
		boot();
		battery(69);
		Activity coolDown = open(BatteryCoolDownActivity.class);
		assertEquals(Arrays.asList("ON"), sent(COOLDOWN_MODE, "CoolDown_Mode"));
		assertFalse(((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());
		assertTrue(airplaneModeOn());
		assertEquals(DetectBatteryService.AirPlaneModeStatus.SET_ON_BY_BATTERY_AP, DetectBatteryService.mAirPlaneModestatus);
		coolDown.findViewById(R.id.cooldown_activity_button).performClick();
		assertEquals("com.android.phone.EmergencyDialer.DIAL", shadowOf(app).getNextStartedActivity().getAction());
		assertFalse(coolDown.isFinishing());
	}

	/**
	 * Because airplane mode was on before boot, neither screen sends any AIRPLANE_MODE_CHANGED
	 * broadcast, and the mode stays on.
	 */
	@Test
	public void airplaneModeTheUserTurnedOnIsLeftOnByCoolDownAndNormalScreens() {
		Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
		boot();
		battery(69);
		open(BatteryCoolDownActivity.class);
		battery(50);
		open(BatteryNormalActivity.class);
		assertTrue(airplaneModeOn());
		assertTrue(sent(Intent.ACTION_AIRPLANE_MODE_CHANGED, null).isEmpty());
	}

	/**
	 * -5 is below the low threshold of 0. After the button is pressed, a second -5 opens nothing.
	 * A reading of 0, which is not below 0, resets that, so the next -5 opens the screen again.
	 */
	@Test
	public void lowTemperatureScreenStaysAwayOnceTheUserKnowsUntilItIsWarmAgain() {
		boot();
		battery(-5);
		open(BatteryLowTempActivity.class).findViewById(R.id.lowtemp_activity_button).performClick();
		assertTrue(DetectBatteryService.mUserKnowLowTempAlarm);
		battery(-5);
		assertNull(nextStarted());
		battery(0);
		battery(-5);
		assertEquals(BatteryLowTempActivity.class.getName(), nextStarted());
	}

	/**
	 * Nothing is requested after 7 seconds, and the shutdown request appears after the 8th, so the
	 * delay is longer than 7 seconds and at most 8.
	 */
	@Test
	public void maxTemperatureScreenRequestsShutdownAfterEightSeconds() {
		boot();
		battery(72);
		open(BatteryMaxTempActivity.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
		assertNull(shadowOf(app).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertShutdownRequested();
	}

	/**
	 * After cool-down, the normal screen reports cool-down mode OFF and turns airplane mode off.
	 * Its button sends one dismiss broadcast and finishes the screen.
	 */
	@Test
	public void normalScreenEndsCoolDownModeAndAirplaneModeAndItsButtonDismissesIt() {
		boot();
		battery(69);
		open(BatteryCoolDownActivity.class);
		battery(50);
		Activity normal = open(BatteryNormalActivity.class);
		assertEquals(Arrays.asList("ON", "OFF"), sent(COOLDOWN_MODE, "CoolDown_Mode"));
		assertFalse(airplaneModeOn());
		normal.findViewById(R.id.normal_activity_button).performClick();
		assertEquals(1, sent(DISMISS, null).size());
		assertTrue(normal.isFinishing());
	}
}
