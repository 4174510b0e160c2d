/*
 * Shows a fixed-size alert that blocks input, wakes the screen, lifts the keyguard and plays the
 * default notification sound once, then asks the device to power off. onCreate acquires the wake
 * lock and posts two delayed messages to MaxTempHandler: after 2 seconds it drops the wake lock,
 * and after 8 seconds it sends the shutdown request. Pressing the button sends the same request at
 * once. Touches and every key except power are consumed, so input cannot dismiss the screen. An
 * ACTION_ACTIVITY_FINISH broadcast closes it, and onDestroy undoes the receiver, keyguard, sound
 * and any wake lock still held.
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

//Max temperature screen: shuts the device down
public class BatteryMaxTempActivity extends Activity {
	private static final String MSG_TAG = "[BatteryProtectApp]";

	// Handler message codes
	private static final int EVENT_WAKEUPRELEASE = 3;
	/**
	 * Posted 8000 ms after onCreate; its handler branch clears the shared flag and requests
	 * power-off.
	 */
	private static final int EVENT_SHUTDOWNNOW = 4;

	/**
	 * This lock is not reference counted, so one release() frees it no matter how many acquires
	 * came before. The 2-second message sets it to null after releasing it, and onDestroy checks
	 * for that null.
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
	 * The handler is built in a field initialiser on the thread that creates the activity, so its
	 * delayed messages run on the main thread with the lifecycle callbacks.
	 */
	private final Handler mHandler = new MaxTempHandler();

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		if (DetectBatteryService.showlog)
			Log.d(MSG_TAG, "BatteryMaxTempActivity: onCreate() ");

		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("ACTION_ACTIVITY_FINISH");
		// Paired with unregisterReceiver in onDestroy. The other alert screen listens for the same
		// action string, so one broadcast closes whichever of the two are open.
		registerReceiver(mMaxTempReceiver, mIntentFilter);

		if (mWakeLock == null) {
			// ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire time. ON_AFTER_RELEASE keeps it
			// lit for a while after the 2-second release instead of letting it go dark at once.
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
			mSound = new AsyncPlayer("BatteryMaxTempActivity");

		mInitialView = null;
		mInflater = LayoutInflater.from(this);

		if (mInitialView == null) {
			mInitialView = mInflater.inflate(R.layout.maxtemp_activity, null);
			mInitiateButton = (Button) mInitialView.findViewById(R.id.maxtemp_activity_button);
			mInitiateButton.setOnClickListener(mMaxTempActivityListener);

			// Inside the view only the power key is left unhandled; any other key is reported as
			// consumed.
			mInitialView.setOnKeyListener(new View.OnKeyListener() {
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					boolean blockKeyMessage = false;
					switch (event.getKeyCode()) {
					case KeyEvent.KEYCODE_POWER:
						blockKeyMessage = false;
						if (DetectBatteryService.showlog) {
							Log.d(MSG_TAG, "BatteryMaxTempActivity()-[setOnKeyListener()]-return false");
						}
						break;

					default:
						blockKeyMessage = true;
						if (DetectBatteryService.showlog) {
							Log.d(MSG_TAG, "BatteryMaxTempActivity()-[setOnKeyListener()]-return true");
						}
						break;
					}

					return blockKeyMessage;
				}
			});

		}

		// The acquire and the 2000 ms release message belong together: the screen is forced on
		// briefly to show the alert, and after that the normal screen timeout applies.
		mWakeLock.acquire();
		mHandler.sendEmptyMessageDelayed(EVENT_WAKEUPRELEASE, 2000); // 2 second
		// The keyguard stays disabled until onDestroy re-enables it, so the alert shows over the
		// lock screen.
		mKeyguardLock.disableKeyguard();
		setContentView(mInitialView);

		mSound.setUsesWakeLock(this);
		// Plays once, since looping is false, on the notification stream; setUsesWakeLock lets the
		// player hold its own wake lock while the sound plays.
		mSound.play(this, Settings.System.DEFAULT_NOTIFICATION_URI, false,
				AudioManager.STREAM_NOTIFICATION);

		WindowManager m = getWindowManager();
		Display d = m.getDefaultDisplay(); // 取得screen
		WindowManager.LayoutParams p = getWindow().getAttributes(); // 取得setting

		// Example: on a 1080x1920 display the window becomes (int)(1920*0.7)=1344 high and
		// (int)(1080*0.95)=1026 wide; the cast drops any fraction.
		p.height = (int) (d.getHeight() * 0.7); // 设置高度为screen的70%

		p.width = (int) (d.getWidth() * 0.95); // 设置宽度为screen的95%

		p.alpha = 1.0f; // 设置本身透明度

		getWindow().setAttributes(p); // 设置生效

		// Starts the 8-second countdown from onCreate; pressing the button only sends the request
		// sooner.
		mHandler.sendEmptyMessageDelayed(EVENT_SHUTDOWNNOW, 8000); // 8 second
	}

	@Override
	public void onResume() {
		if (DetectBatteryService.showlog)
			Log.d(MSG_TAG, "BatteryMaxTempActivity: onResume() ");
		
		super.onResume();
	}

	@Override
	protected void onPause() {
		if (DetectBatteryService.showlog)
			Log.d(MSG_TAG, "BatteryMaxTempActivity: onPause() ");
		
		super.onPause();
	}

	@Override
	protected void onStop() {
		if (DetectBatteryService.showlog)
			Log.d(MSG_TAG, "BatteryMaxTempActivity: onStop() ");
		
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		if (DetectBatteryService.showlog)
			Log.d(MSG_TAG, "BatteryMaxTempActivity: onDestroy() ");

		unregisterReceiver(mMaxTempReceiver);

		// Still non-null only if the 2-second release has not run yet.
		if (mWakeLock != null) {
			mWakeLock.release();
		}

		// The lock is set to null after re-enabling so this block is skipped if it is reached
		// again.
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
		Log.d(MSG_TAG, "[KeyPress]: BatteryMaxTempActivity: onTouchEvent()-return TRUE");
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean blockKeyMessage = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_POWER:
			if (DetectBatteryService.showlog) {
				Log.d(MSG_TAG, "[KeyPress]: BatteryMaxTempActivity: onKeyDown()-KEYCODE_POWER");
			}
			blockKeyMessage = super.onKeyDown(keyCode, event);
			break;

		default:
			blockKeyMessage = true;
			if (DetectBatteryService.showlog) {
				Log.d(MSG_TAG, "[KeyPress]: BatteryMaxTempActivity: onKeyDown()-return true");
			}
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
					Log.d(MSG_TAG, "[KeyPress]: BatteryMaxTempActivity: onKeyUp()-return true");
				}
				
				blockKeyMessage = true;
				break;
				
			case KeyEvent.KEYCODE_POWER:
				blockKeyMessage = super.onKeyUp(keyCode, event);
				break;
				
			default:
				if (DetectBatteryService.showlog) {
					Log.d(MSG_TAG, "[KeyPress]: BatteryMaxTempActivity: onKeyUp()-return true");
				}
				
				blockKeyMessage = true;
				break;
		}
		
		return blockKeyMessage;
	}

	private class MaxTempHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case EVENT_WAKEUPRELEASE:
				if (DetectBatteryService.showlog)
					Log.d(MSG_TAG, "BatteryMaxTempActivity: EVENT_WAKEUPRELEASE");

				if (mWakeLock != null) {
					mWakeLock.release();
					mWakeLock = null;
				}
				break;

			// Clears the service's shared static flag and then requests power-off, the same steps
			// the button click takes.
			case EVENT_SHUTDOWNNOW:
				if (DetectBatteryService.showlog)
					Log.d(MSG_TAG, "BatteryMaxTempActivity: EVENT_SHUTDOWNNOW");

				DetectBatteryService.mMaxTempShutDown = false;
				
                // Sends the system shutdown action with KEY_CONFIRM set to false, so no
                // confirmation is asked for; FLAG_ACTIVITY_NEW_TASK launches it in its own task.
                Intent intent = new Intent("android.intent.action.ACTION_REQUEST_SHUTDOWN");
                intent.putExtra("android.intent.extra.KEY_CONFIRM", false);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
				break;
			}
		}
	}

	private View.OnClickListener mMaxTempActivityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (DetectBatteryService.showlog)
				Log.d(MSG_TAG, "[KeyPress]: BatteryMaxTempActivity: onClick()-close MaxTempScreen");

			// Same steps as EVENT_SHUTDOWNNOW, but run at once on the click.
			DetectBatteryService.mMaxTempShutDown = false;

            Intent intent = new Intent("android.intent.action.ACTION_REQUEST_SHUTDOWN");
            intent.putExtra("android.intent.extra.KEY_CONFIRM", false);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
		}
	};

	private BroadcastReceiver mMaxTempReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            // finish() leads into onDestroy, which releases everything onCreate took.
            if (action.equals("ACTION_ACTIVITY_FINISH")) {
				if (DetectBatteryService.showlog)
					Log.d(MSG_TAG,
							"BatteryMaxTempActivity: closeActivity()-close MaxTempScreen ]");
				finish();
            }
        }
	};
}
