/*
 * Shows a battery cool-down screen in a window sized to most of the display and moves the device
 * toward a low-power state. When created, it broadcasts that cool-down mode is on, turns Wi-Fi
 * off, and turns airplane mode on through DetectBatteryService when that service's shared status
 * reads SET_OFF. Like the alarm screen, onCreate wakes the screen for two seconds, disables the
 * keyguard and plays the notification sound once, and onDestroy undoes the wake lock, keyguard and
 * sound, but not the Wi-Fi or airplane changes. The button opens the emergency dialer without
 * closing the screen, and an ACTION_ACTIVITY_FINISH broadcast closes it. Keys other than power and
 * unhandled touches are swallowed.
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
import android.net.wifi.WifiManager;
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

public class BatteryCoolDownActivity extends Activity {
    /**
     * Not reference-counted, so one release drops it whatever the acquire count; the handler nulls
     * the field after releasing it.
     */
    private PowerManager.WakeLock        mWakeLock     = null;
    private KeyguardManager mKeyguardManager = null;
    private KeyguardManager.KeyguardLock mKeyguardLock = null;
    private AsyncPlayer     mSound           = null;
    private LayoutInflater  mInflater;
    private Button          mInitiateButton;
    private View            mInitialView;
    private IntentFilter    mIntentFilter    = null;
    /**
     * Bound to the Looper of the thread that built the activity; it acts only on
     * EVENT_WAKEUPRELEASE.
     */
    private final Handler   mHandler         = new CoolDownHandler();
    /**
     * Fetched once in onCreate and used only to switch Wi-Fi off.
     */
    private WifiManager     mWifiManager     = null;

    /**
     * Message code posted two seconds after onCreate so the handler drops the wake lock.
     */
    private static final int EVENT_WAKEUPRELEASE = 0x03;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        if (DetectBatteryService.showlog)
            Log.d("[BatteryProtectApp]",
                    "BatteryCoolDownActivity: onCreate() ");
        // Paired with unregisterReceiver in onDestroy; dropping either call leaks the receiver or
        // makes the unregister throw.
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("ACTION_ACTIVITY_FINISH");
        registerReceiver(mCoolDownReceiver, mIntentFilter);

        if (mWakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // These flags turn the screen on when the lock is acquired and keep it lit briefly
            // after the release.
            mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP
                    | PowerManager.ON_AFTER_RELEASE, "batteryorotectdiag");
            mWakeLock.setReferenceCounted(false);
        }

        if (mKeyguardLock == null) {
            mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            mKeyguardLock = mKeyguardManager.newKeyguardLock("keyguard");
        }

        if (mSound == null) {
            mSound = new AsyncPlayer("BatteryCoolDownActivity");
        }

        // Get WLAN Manager server
        if (mWifiManager == null) {
            // Must be set before the Wi-Fi call at the end of onCreate, which uses it without a
            // null check.
            mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        }

        mInitialView = null;
        mInflater = LayoutInflater.from(this);

        // Create the initial view; only the power key passes through it
        if (mInitialView == null) {
            mInitialView = mInflater.inflate(R.layout.cooldown_activity, null);

            mInitiateButton = (Button) mInitialView
                    .findViewById(R.id.cooldown_activity_button);
            mInitiateButton.setOnClickListener(mCoolDownActivityListener);
            // Returning false only for power leaves that key to the system; any other key is
            // consumed before the activity's key callbacks see it.
            mInitialView.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View view, int keyCode, KeyEvent event) {
                    boolean bReturn = true;
                    switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_POWER:
                        bReturn = false;
                        if (DetectBatteryService.showlog)
                            Log.d("[BatteryProtectApp]",
                                    "BatteryCoolDownActivity()-[setOnKeyListener()]-return false");
                        break;
                    default:
                        bReturn = true;
                        if (DetectBatteryService.showlog)
                            Log.d("[BatteryProtectApp]",
                                    "BatteryCoolDownActivity()-[setOnKeyListener()]-return true");
                        break;
                    }
                    return bReturn;
                }
            });
        }

        // Held for about two seconds: the delayed message releases and nulls it, or onDestroy
        // releases it if the activity goes away first.
        mWakeLock.acquire();
        mHandler.sendEmptyMessageDelayed(EVENT_WAKEUPRELEASE, 2000);

        // The lock screen stays disabled until onDestroy re-enables it.
        mKeyguardLock.disableKeyguard();
        setContentView(mInitialView);

        mSound.setUsesWakeLock(this);
        // Plays the default notification sound once, since looping is false, on the notification
        // stream; setUsesWakeLock needs the WAKE_LOCK permission.
        mSound.play(this, Settings.System.DEFAULT_NOTIFICATION_URI, false,
                AudioManager.STREAM_NOTIFICATION);

        // modify cool-down activity display
        WindowManager mW = this.getWindowManager();
        Display d = mW.getDefaultDisplay();
        WindowManager.LayoutParams p = getWindow().getAttributes();
        // 70% of the display height and 95% of its width, cut to int. A 720x1280 display gives a
        // window 896 px high and 684 px wide.
        p.height = (int) (d.getHeight() * 0.7);
        p.width = (int) (d.getWidth() * 0.95);
        p.alpha = 1.0f;

        getWindow().setAttributes(p);

        // Carries the extra CoolDown_Mode set to ON for receivers of the cool-down action; it is
        // sent on every onCreate, including when the activity is created again.
        Intent CoolDownIntent = new Intent(
                "com.melrolia.action.BatteryProtect_CoolDown_Mode");
        CoolDownIntent.putExtra("CoolDown_Mode", "ON");
        sendBroadcast(CoolDownIntent);
        /* WLAN off in cool-down mode */
        mWifiManager.setWifiEnabled(false);
        /* Turn airplane mode on if it is off */
        if (DetectBatteryService.mAirPlaneModestatus == DetectBatteryService.AirPlaneModeStatus.SET_OFF) {
            // The shared status changes before setAirplaneModeOn runs, so a later onCreate sees
            // SET_ON_BY_BATTERY_AP and skips this block. For any status other than SET_OFF,
            // airplane mode is left alone, though Wi-Fi was still turned off above.
            DetectBatteryService.mAirPlaneModestatus = DetectBatteryService.AirPlaneModeStatus.SET_ON_BY_BATTERY_AP;
            DetectBatteryService.setAirplaneModeOn(true);
        }
    }

    @Override
    public void onResume() {
        if (DetectBatteryService.showlog)
            Log.d("[BatteryProtectApp]",
                    "BatteryCoolDownActivity onResume() ");
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (DetectBatteryService.showlog)
            Log.d("[BatteryProtectApp]",
                    "BatteryCoolDownActivity: onPause() ");
    }

    @Override
    protected void onStop() {
        if (DetectBatteryService.showlog)
            Log.d("[BatteryProtectApp]",
                    "BatteryCoolDownActivity: onStop() ");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (DetectBatteryService.showlog)
            Log.d("[BatteryProtectApp]",
                    "BatteryCoolDownActivity: onDestroy() ");
        unregisterReceiver(mCoolDownReceiver);

        // Still non-null only if the activity is destroyed before the two-second release message
        // is handled.
        if (mWakeLock != null)
            mWakeLock.release();

        // Restores the lock screen disabled in onCreate and clears the field.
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

    /**
     * Releases the wake lock once and nulls the field so onDestroy skips it; other message codes
     * are ignored.
     */
    private class CoolDownHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case EVENT_WAKEUPRELEASE:
                if (DetectBatteryService.showlog)
                    Log.d("[BatteryProtectApp]",
                            "BatteryCoolDownActivity: EVENT_WAKEUPRELEASE");
                if (mWakeLock != null) {
                    mWakeLock.release();
                    mWakeLock = null;
                }
                break;
            }
        }
    }

    /**
     * Only ACTION_ACTIVITY_FINISH is in the filter, so each delivery finishes the screen and leads
     * to onDestroy's cleanup.
     */
    private BroadcastReceiver mCoolDownReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("ACTION_ACTIVITY_FINISH")) {
                if (DetectBatteryService.showlog)
                    Log.d("[BatteryProtectApp]",
                            "BatteryCoolDownActivity: closeActivity()-close CoolDownScreen");
                finish();
            }
        }
    };

    /**
     * Starts the emergency dialer by its action in a new task kept out of recents. This activity
     * is not finished here, so it stays alive while the dialer runs.
     */
    private View.OnClickListener mCoolDownActivityListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (DetectBatteryService.showlog)
                Log.d("[BatteryProtectApp]",
                        "[KeyPress]: BatteryCoolDownActivity: onClick()-Dial Emergencal call");
            Intent intent = new Intent("com.android.phone.EmergencyDialer.DIAL");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivity(intent);

        }
    };

    /**
     * Consumes any touch no view handled, skipping Activity's default touch handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.d("[BatteryProtectApp]",
                "[KeyPress]: mCoolDownActivityListener: onTouchEvent()-return TRUE");
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bReturn = true;
        switch (keyCode) {
        case KeyEvent.KEYCODE_POWER:
            if (DetectBatteryService.showlog)
                Log.d("[BatteryProtectApp]",
                        "[KeyPress]: BatteryCoolDownActivity: onKeyDown()-KEYCODE_POWER");
            bReturn = super.onKeyDown(keyCode, event);
            break;
        default:
            if (DetectBatteryService.showlog)
                Log.d("[BatteryProtectApp]",
                        "[KeyPress]: BatteryCoolDownActivity: onKeyDown()-return true");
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
                        "[KeyPress]: BatteryCoolDownActivity: onKeyUp()-return true");
            bReturn = true;
            break;
        case KeyEvent.KEYCODE_DPAD_DOWN:
        case KeyEvent.KEYCODE_DPAD_UP:
        case KeyEvent.KEYCODE_VOLUME_UP:
        case KeyEvent.KEYCODE_VOLUME_DOWN:
            if (DetectBatteryService.showlog)
                Log.d("[BatteryProtectApp]",
                        "[KeyPress]: BatteryCoolDownActivity: onKeyUp()-return true");
            bReturn = true;
            break;
        case KeyEvent.KEYCODE_SOFT_RIGHT:
        case KeyEvent.KEYCODE_HOME:
        case KeyEvent.KEYCODE_SEARCH:
        default:
            if (DetectBatteryService.showlog)
                Log.d("[BatteryProtectApp]",
                        "[KeyPress]: BatteryCoolDownActivity: onKeyUp()-return true");
            bReturn = true;
            break;
        }
        return bReturn;
    }

}
