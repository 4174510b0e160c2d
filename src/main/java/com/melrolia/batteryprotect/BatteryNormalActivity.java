/*
 * Shows a fixed-size alert that blocks input, then switches the protection state back: it
 * broadcasts the cool-down mode action with CoolDown_Mode set to OFF. It also turns airplane mode
 * back off when DetectBatteryService records that this app turned it on. Setup matches the
 * max-temperature screen: AlertHandler wakes the screen for 2 seconds, the keyguard stays disabled
 * until onDestroy, the notification sound plays once and the window is 95% wide by 70% high. The
 * button broadcasts the NoBatteryProtectScreen action and finishes, and an ACTION_ACTIVITY_FINISH
 * broadcast also finishes it. Nothing here powers the device off.
 */
package com.melrolia.batteryprotect;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AsyncPlayer;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

//Battery back to normal screen: turns cool-down mode off
public class BatteryNormalActivity extends Activity {
	private static final String MSG_TAG = "[BatteryProtectApp]";

	// Handler message code
	private static final int EVENT_WAKEUPRELEASE = 3;

	/**
	 * This lock is not reference counted; AlertHandler sets it to null after the 2-second release,
	 * and onDestroy skips it in that case.
	 */
	private PowerManager.WakeLock mWakeLock = null;
	private KeyguardManager mKeyguardManager = null;
	private KeyguardManager.KeyguardLock mKeyguardLock = null;
	private AsyncPlayer mSound = null;
	private View mInitialView;
	private LayoutInflater mInflater = null;
	private Button mInitiateButton;
	private IntentFilter mIntentFilter = null;
	/**
	 * The handler is created on the thread that builds the activity, so the wake-release message
	 * runs on the main thread.
	 */
	private final Handler mHandler = new AlertHandler();

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		if (DetectBatteryService.showlog)
			Log.d(MSG_TAG, "BatteryNormalActivity: onCreate() ");

		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("ACTION_ACTIVITY_FINISH");
		// Unregistered in onDestroy. The max-temperature screen listens for the same action, so
		// one broadcast can close both.
		registerReceiver(mAlertReceiver, mIntentFilter);

		if (mWakeLock == null) {
			// These flags make acquire() turn the screen on at once and keep it lit for a while
			// after the early release.
			mWakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
					.newWakeLock(PowerManager.FULL_WAKE_LOCK
							| PowerManager.SCREEN_BRIGHT_WAKE_LOCK
							| PowerManager.ACQUIRE_CAUSES_WAKEUP
							| PowerManager.ON_AFTER_RELEASE, "batteryorotectdiag");
			mWakeLock.setReferenceCounted(false);
		}

		if (mKeyguardLock == null) {
			mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
			mKeyguardLock = mKeyguardManager.newKeyguardLock(KEYGUARD_SERVICE);
		}

		if (mSound == null)
			mSound = new AsyncPlayer("BatteryNormalActivity");

		mInitialView = null;
		mInflater = LayoutInflater.from(this);

		if (mInitialView == null) {
			mInitialView = mInflater.inflate(R.layout.normal_activity, null);
			mInitiateButton = (Button) mInitialView.findViewById(R.id.normal_activity_button);
			mInitiateButton.setOnClickListener(mNormalActivityListener);

			mInitialView.setOnKeyListener(new View.OnKeyListener() {
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					boolean blockKeyMessage = false;
					switch (event.getKeyCode()) {
					case KeyEvent.KEYCODE_POWER:
						blockKeyMessage = false;
						if (DetectBatteryService.showlog) {
							Log.d(MSG_TAG, "BatteryNormalActivity()-[setOnKeyListener()]-return false");
						}
						break;

					default:
						blockKeyMessage = true;
						if (DetectBatteryService.showlog) {
							Log.d(MSG_TAG, "BatteryNormalActivity()-[setOnKeyListener()]-return true");
						}
						break;
					}

					return blockKeyMessage;
				}
			});

		}

		// Forces the screen on, and the 2000 ms message undoes that, leaving the normal timeout in
		// charge afterwards.
		mWakeLock.acquire();
		mHandler.sendEmptyMessageDelayed(EVENT_WAKEUPRELEASE, 2000); // 2 second
		// The keyguard stays off until onDestroy calls reenableKeyguard.
		mKeyguardLock.disableKeyguard();
		setContentView(mInitialView);

		mSound.setUsesWakeLock(this);
		// The sound plays once on the notification stream, and the player may hold its own wake
		// lock while it plays.
		mSound.play(this, Settings.System.DEFAULT_NOTIFICATION_URI, false,
				AudioManager.STREAM_NOTIFICATION);

		WindowManager m = getWindowManager();
		Display d = m.getDefaultDisplay(); // 取得screen
		WindowManager.LayoutParams p = getWindow().getAttributes(); // 取得setting
		
		// Example: a 720x1280 display gives a window (int)(1280*0.7)=896 high and
		// (int)(720*0.95)=684 wide.
		p.height = (int) (d.getHeight() * 0.7); // 设置高度为screen的70%

		p.width = (int) (d.getWidth() * 0.95); // 设置宽度为screen的95%

		p.alpha = 1.0f; // 设置本身透明度

		getWindow().setAttributes(p); // 设置生效

		// Sent on every onCreate with the string extra CoolDown_Mode, so each time the activity is
		// created the OFF message goes out again.
		Intent CoolDownIntent = new Intent("com.melrolia.action.BatteryProtect_CoolDown_Mode");
		CoolDownIntent.putExtra("CoolDown_Mode", "OFF");
		sendBroadcast(CoolDownIntent);

		// Undo airplane mode only if this app turned it on
		if (DetectBatteryService.mAirPlaneModestatus == DetectBatteryService.AirPlaneModeStatus.SET_ON_BY_BATTERY_AP) {
			// The status is written before the toggle, so it already reads SET_OFF when
			// setAirplaneModeOn(false) runs, and a later onCreate skips this block.
			DetectBatteryService.mAirPlaneModestatus = DetectBatteryService.AirPlaneModeStatus.SET_OFF;
			DetectBatteryService.setAirplaneModeOn(false);
		}

	}

	@Override
	public void onResume() {
		if (DetectBatteryService.showlog)
			Log.d(MSG_TAG, "BatteryNormalActivity: onResume() ");
		
		super.onResume();
	}

	@Override
	protected void onPause() {
		if (DetectBatteryService.showlog)
			Log.d(MSG_TAG, "BatteryNormalActivity: onPause() ");
		
		super.onPause();
	}

	@Override
	protected void onStop() {
		if (DetectBatteryService.showlog)
			Log.d(MSG_TAG, "BatteryNormalActivity: onStop() ");
		
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		if (DetectBatteryService.showlog)
			Log.d(MSG_TAG, "BatteryNormalActivity: onDestroy() ");

		unregisterReceiver(mAlertReceiver);

		// Non-null only if the 2-second release has not happened yet.
		if (mWakeLock != null) {
			mWakeLock.release();
		}

		// The lock is set to null after re-enabling so this block does not run a second time.
		if (mKeyguardLock != null) {
			mKeyguardLock.reenableKeyguard();
			mKeyguardLock = null;
		}

		if (mSound != null) {
			mSound.stop();
			mSound = null;
		}

		super.onDestroy();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Log.d(MSG_TAG, "[KeyPress]: BatteryNormalActivity: onTouchEvent()-return TRUE");
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean blockKeyMessage = false;
		switch (keyCode) {
			case KeyEvent.KEYCODE_POWER:
				if (DetectBatteryService.showlog) {
					Log.d(MSG_TAG, "[KeyPress]: BatteryNormalActivity: onKeyDown()-KEYCODE_POWER");
				}
				blockKeyMessage = super.onKeyDown(keyCode, event);
				break;
				
			default:
				if (DetectBatteryService.showlog) {
					Log.d(MSG_TAG, "[KeyPress]: BatteryNormalActivity: onKeyDown()-return true");
				}
				blockKeyMessage = true;
				break;
		}
		
		return blockKeyMessage;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean blockKeyMessage = false;
		
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				if (DetectBatteryService.showlog) {
					Log.d(MSG_TAG, "[KeyPress]: BatteryNormalActivity: onKeyUp()-return true");
				}
				
				blockKeyMessage = true;
				break;
				
			case KeyEvent.KEYCODE_POWER:
				blockKeyMessage = super.onKeyUp(keyCode, event);
				break;
				
			default:
				if (DetectBatteryService.showlog) {
					Log.d(MSG_TAG, "[KeyPress]: BatteryNormalActivity: onKeyUp()-return true");
				}
				
				blockKeyMessage = true;
				break;
		}
		
		return blockKeyMessage;
	}

	private class AlertHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			// Only the wake-release code is handled; any other message falls through the switch
			// and is ignored.
			case EVENT_WAKEUPRELEASE:
				if (DetectBatteryService.showlog)
					Log.d(MSG_TAG, "BatteryAlarmActivity: EVENT_WAKEUPRELEASE");

				if (mWakeLock != null) {
					mWakeLock.release();
					mWakeLock = null;
				}
				break;
			}

		}
	}

	private View.OnClickListener mNormalActivityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (DetectBatteryService.showlog)
				Log.d(MSG_TAG, "[KeyPress]: BatteryNormalActivity: onClick()-close AlertScreen");
			
			// Broadcasts the NoBatteryProtectScreen action, then finishes. Unlike the
			// max-temperature button, this click closes the screen instead of powering off.
			Intent ActivityIntent = new Intent("com.melrolia.action.BatteryProtect_NoBatteryProtectScreen");
			sendBroadcast(ActivityIntent);
			
			finish();
		}
	};

	private BroadcastReceiver mAlertReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            // finish() then runs onDestroy, which unregisters this receiver and restores the
            // keyguard.
            if (action.equals("ACTION_ACTIVITY_FINISH")) {
				if (DetectBatteryService.showlog)
					Log.d(MSG_TAG,
							"BatteryNormalActivity: closeActivity()-close AlertScreen");
				finish();
            }
        }
	};
}
