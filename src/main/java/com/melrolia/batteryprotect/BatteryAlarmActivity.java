/*
 * Shows a battery alarm in a window sized to most of the screen. When created, it wakes the
 * screen, lifts the keyguard and plays the default notification sound once. onCreate sets up a
 * wake lock, keyguard lock, sound player and finish receiver, and onDestroy undoes each of them,
 * while a handler message drops the wake lock after two seconds. The screen closes from its
 * button, which also broadcasts a no-protect-screen intent, or when an ACTION_ACTIVITY_FINISH
 * broadcast arrives. Every key but power and every unhandled touch is swallowed, so Back and the
 * other keys do not dismiss it.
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

public class BatteryAlarmActivity extends Activity {
    /**
     * Not reference-counted, so a single release drops it however many times acquire ran; the
     * handler sets it to null once it is released.
     */
    private PowerManager.WakeLock         mWakeLock    = null;
    private KeyguardManager  mKeyguardManager   = null;
    private KeyguardManager.KeyguardLock  mKeyguardLock = null;
    /**
     * Plays the sound on its own thread; onDestroy stops it and clears the field.
     */
    private AsyncPlayer      mSound             = null;
    private LayoutInflater   mInflater          = null;
    private Button           mInitiateButton;
    private View             mInitialView;
    private IntentFilter     mIntentFilter      = null;
    /**
     * Created with the activity object, so it is bound to the Looper of the thread that built the
     * activity, normally the main thread.
     */
    private final Handler    mHandler           = new AlarmHandler();

    /**
     * Message code posted two seconds after onCreate so the handler drops the wake lock.
     */
    private static final int EVENT_WAKEUPRELEASE = 0x03;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        if (DetectBatteryService.showlog)
            Log.d("[BatteryProtectApp]", "BatteryAlarmActivity: onCreate() ");
        // Registered here and unregistered in onDestroy; the two calls must stay paired or the
        // receiver leaks past the activity, and unregistering a receiver that was never registered
        // throws.
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("ACTION_ACTIVITY_FINISH");
        registerReceiver(mAlarmReceiver, mIntentFilter);

        if (mWakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire, and
            // ON_AFTER_RELEASE keeps it lit a little longer after the release.
            mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP
                    | PowerManager.ON_AFTER_RELEASE, "batteryorotectdiag");
            mWakeLock.setReferenceCounted(false);
        }

        if (mKeyguardLock == null) {
            mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            // Used to hide the lock screen while the alarm is shown; disableKeyguard here is
            // undone by reenableKeyguard in onDestroy.
            mKeyguardLock = mKeyguardManager.newKeyguardLock("keyguard");
        }

        if (mSound == null) {
            mSound = new AsyncPlayer("BatteryAlarmActivity");
        }

        mInitialView = null;
        mInflater = LayoutInflater.from(this);

        // Create the initial view; only the power key passes through it
        if (mInitialView == null) {
            mInitialView = mInflater.inflate(R.layout.alarm_activity, null);

            mInitiateButton = (Button) mInitialView
                    .findViewById(R.id.alarm_activity_button);
            mInitiateButton.setOnClickListener(mAlarmActivityListener);
            // Returning true marks a key as consumed before it reaches the activity's key
            // callbacks; returning false for power leaves that key to the system.
            mInitialView.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View view, int keyCode, KeyEvent event) {
                    boolean bReturn = true;
                    switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_POWER:
                        bReturn = false;
                        if (DetectBatteryService.showlog)
                            Log.d("[BatteryProtectApp]",
                                    "BatteryAlarmActivity()-[setOnKeyListener()]-return false");
                        break;
                    default:
                        bReturn = true;
                        if (DetectBatteryService.showlog)
                            Log.d("[BatteryProtectApp]",
                                    "BatteryAlarmActivity()-[setOnKeyListener()]-return true");
                        break;
                    }
                    return bReturn;
                }
            });
        }

        // The lock is held for about two seconds: the delayed message makes the handler release it
        // and null the field, and if the activity is destroyed first, onDestroy releases it
        // instead.
        mWakeLock.acquire();
        mHandler.sendEmptyMessageDelayed(EVENT_WAKEUPRELEASE, 2000);

        // The lock screen stays disabled until onDestroy re-enables it.
        mKeyguardLock.disableKeyguard();
        setContentView(mInitialView);

        // Lets the player hold its own wake lock while the sound plays, which needs the WAKE_LOCK
        // permission.
        mSound.setUsesWakeLock(this);
        // Looping is false, so the default notification sound plays once on the notification
        // stream.
        mSound.play(this, Settings.System.DEFAULT_NOTIFICATION_URI, false,
                AudioManager.STREAM_NOTIFICATION);

        // modify alarm activity display
        WindowManager mW = this.getWindowManager();
        Display d = mW.getDefaultDisplay();
        WindowManager.LayoutParams p = getWindow().getAttributes();
        // The window takes 70% of the display height and 95% of its width, cut to int. On a
        // 480x800 display that is 560 px high and 456 px wide.
        p.height = (int) (d.getHeight() * 0.7);
        p.width = (int) (d.getWidth() * 0.95);
        p.alpha = 1.0f;
        getWindow().setAttributes(p);
    }

    @Override
    public void onResume() {
        if (DetectBatteryService.showlog)
            Log.d("[BatteryProtectApp]",
                    "BatteryAlarmActivity: onResume() ");
        super.onResume();

    }

    @Override
    protected void onPause() {
        if (DetectBatteryService.showlog)
            Log.d("[BatteryProtectApp]",
                    "BatteryAlarmActivity: onPause() ");
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (DetectBatteryService.showlog)
            Log.d("[BatteryProtectApp]",
                    "BatteryAlarmActivity: onStop() ");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (DetectBatteryService.showlog)
            Log.d("[BatteryProtectApp]",
                    "BatteryAlarmActivity: onDestroy() ");
        // Undoes the registration from onCreate before the other resources are freed.
        unregisterReceiver(mAlarmReceiver);

        // Still non-null only if the activity is destroyed within the two seconds before the
        // handler released it.
        if (mWakeLock != null)
            mWakeLock.release();

        if (mKeyguardLock != null) {
            // Restores the lock screen that onCreate disabled; the field is cleared so the lock is
            // not reused.
            mKeyguardLock.reenableKeyguard();
            mKeyguardLock = null;
        }

        if (mSound != null) {
            mSound.stop();
            mSound = null;
        }
        super.onDestroy();
    }

    /**
     * For EVENT_WAKEUPRELEASE it releases the wake lock and nulls the field, so onDestroy skips
     * it; other message codes are ignored.
     */
    private class AlarmHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case EVENT_WAKEUPRELEASE:
                if (DetectBatteryService.showlog)
                    Log.d("[BatteryProtectApp]",
                            "BatteryAlarmActivity: EVENT_WAKEUPRELEASE");
                if (mWakeLock != null) {
                    mWakeLock.release();
                    mWakeLock = null;
                }
                break;
            }
        }
    }

    /**
     * The filter holds only ACTION_ACTIVITY_FINISH, so every delivery matches and finishes the
     * screen, which in turn runs onDestroy's cleanup.
     */
    private BroadcastReceiver mAlarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("ACTION_ACTIVITY_FINISH")) {
                if (DetectBatteryService.showlog)
                    Log.d("[BatteryProtectApp]",
                            "BatteryAlarmActivity: closeActivity()-close AlarmScreen ]");
                finish();
            }
        }
    };

    /**
     * Broadcasts the no-protect-screen action so its receivers can react to the dismissal, then
     * finishes the activity.
     */
    private View.OnClickListener mAlarmActivityListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (DetectBatteryService.showlog)
                Log.d("[BatteryProtectApp]",
                        "[KeyPress]: BatteryAlarmActivity: onClick()-close AlarmScreen");
            // NoBatteryProtect broadcast
            Intent ActivityIntent = new Intent(
                    "com.melrolia.action.BatteryProtect_NoBatteryProtectScreen");
            sendBroadcast(ActivityIntent);
            finish();
        }
    };

    /**
     * Consumes every touch that no view handled, without passing it to Activity's default touch
     * handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.d("[BatteryProtectApp]",
                "[KeyPress]: BatteryAlarmActivity: onTouchEvent()-return TRUE");
        return true;
    }

    /**
     * Only power goes to the default Activity handling; any other key, Back included, is consumed
     * by returning true, so Back does not close the screen.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bReturn = true;
        switch (keyCode) {
        case KeyEvent.KEYCODE_POWER:
            if (DetectBatteryService.showlog)
                Log.d("[BatteryProtectApp]",
                        "[KeyPress]: BatteryAlarmActivity: onKeyDown()-KEYCODE_POWER");
            bReturn = super.onKeyDown(keyCode, event);
            break;
        default:
            if (DetectBatteryService.showlog)
                Log.d("[BatteryProtectApp]",
                        "[KeyPress]: BatteryAlarmActivity: onKeyDown()-return true");
            bReturn = true;
            break;
        }
        return bReturn;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean bReturn = true;
        switch (keyCode) {
        case KeyEvent.KEYCODE_POWER:
            bReturn = super.onKeyUp(keyCode, event);
            break;
        case KeyEvent.KEYCODE_DPAD_LEFT:
        case KeyEvent.KEYCODE_DPAD_RIGHT:
        case KeyEvent.KEYCODE_DPAD_CENTER:
            if (DetectBatteryService.showlog)
                Log.d("[BatteryProtectApp]",
                        "[KeyPress]: BatteryAlarmActivity: onKeyUp()-return true");
            bReturn = true;
            break;
        case KeyEvent.KEYCODE_DPAD_DOWN:
        case KeyEvent.KEYCODE_DPAD_UP:
        case KeyEvent.KEYCODE_VOLUME_UP:
        case KeyEvent.KEYCODE_VOLUME_DOWN:
            if (DetectBatteryService.showlog)
                Log.d("[BatteryProtectApp]",
                        "[KeyPress]: BatteryAlarmActivity: onKeyUp()-return true");
            bReturn = true;
            break;
        case KeyEvent.KEYCODE_SOFT_RIGHT:
        case KeyEvent.KEYCODE_HOME:
        case KeyEvent.KEYCODE_SEARCH:
        default:
            if (DetectBatteryService.showlog)
                Log.d("[BatteryProtectApp]",
                        "[KeyPress]: BatteryAlarmActivity: onKeyUp()-return true");
            bReturn = true;
            break;
        }
        return bReturn;
    }
}
