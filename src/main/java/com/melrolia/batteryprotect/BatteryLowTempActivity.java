/*
 * Shows a low-temperature alert that, when created, wakes the screen for two seconds, disables the
 * keyguard and plays the default notification sound once, undoing all three in onDestroy. Unlike
 * the alarm and cool-down screens, it keeps the window's default size and overrides no key or
 * touch handling, so keys such as Back reach the default Activity behaviour. The button records in
 * DetectBatteryService that the user has seen the alarm and closes the screen. An
 * ACTION_ACTIVITY_FINISH broadcast closes it without setting that flag.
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
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

public class BatteryLowTempActivity extends Activity
{
    /**
     * Not reference-counted, so one release drops it; the handler nulls it after release.
     */
    private PowerManager.WakeLock mWakeLock = null;
    private KeyguardManager mKeyguardManager = null;
    private KeyguardManager.KeyguardLock mKeyguardLock = null;
    private AsyncPlayer mSound = null;
    private LayoutInflater mInflater = null;
    private Button mInitiateButton;
    private View mInitialView;
    private IntentFilter mIntentFilter = null;
    /**
     * Bound to the Looper of the thread that built the activity and handles only
     * EVENT_WAKEUPRELEASE.
     */
    private final Handler mHandler = new AlertHandler();


    private static final int EVENT_WAKEUPRELEASE = 0x03;

    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        if(DetectBatteryService.showlog) Log.d("[BatteryProtectApp]","BatteryLowTempActivity: onCreate() ");
        // Paired with unregisterReceiver in onDestroy; the two calls must stay together.
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("ACTION_ACTIVITY_FINISH");
        registerReceiver(mAlertReceiver, mIntentFilter);

        if (mWakeLock == null)
        {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // These flags turn the screen on when acquired and keep it lit briefly after release.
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
            mSound = new AsyncPlayer("BatteryLowTempActivity");
        }

        mInitialView = null;
        mInflater = LayoutInflater.from(this);

// Create an initial View
        if (mInitialView == null) {
            mInitialView = mInflater.inflate(R.layout.lowtemp_activity, null);

            mInitiateButton = (Button) mInitialView.findViewById(R.id.lowtemp_activity_button);
            mInitiateButton.setOnClickListener(mLowTempListener);
        }

        // Held for about two seconds: the delayed message releases and nulls it, or onDestroy
        // releases it if the activity ends first.
        mWakeLock.acquire();
        mHandler.sendEmptyMessageDelayed(EVENT_WAKEUPRELEASE, 2000);

        // The lock screen stays disabled until onDestroy re-enables it.
        mKeyguardLock.disableKeyguard();
        setContentView(mInitialView);

        mSound.setUsesWakeLock(this);
        // Looping is false, so the sound plays once on the notification stream; setUsesWakeLock
        // needs the WAKE_LOCK permission.
        mSound.play(this, Settings.System.DEFAULT_NOTIFICATION_URI, false,
                AudioManager.STREAM_NOTIFICATION);
    }

    @Override
    public void onResume()
    {
        if(DetectBatteryService.showlog) Log.d("[BatteryProtectApp]","BatteryLowTempActivity: onResume() ");
        super.onResume();

    }

    @Override
    protected void onPause()
    {
        if(DetectBatteryService.showlog) Log.d("[BatteryProtectApp]","BatteryLowTempActivity: onPause() ");
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        if(DetectBatteryService.showlog) Log.d("[BatteryProtectApp]","BatteryLowTempActivity: onStop() ");
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        if(DetectBatteryService.showlog)Log.d("[BatteryProtectApp]","BatteryLowTempActivity: onDestroy() ");
        unregisterReceiver(mAlertReceiver);

        // Non-null here only if the activity ends before the release message is handled.
        if (mWakeLock != null)
        mWakeLock.release();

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
     * Releases and nulls the wake lock on EVENT_WAKEUPRELEASE; other codes are ignored.
     */
    private class AlertHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case EVENT_WAKEUPRELEASE:
                    if(DetectBatteryService.showlog) Log.d("[BatteryProtectApp]","BatteryLowTempActivity: EVENT_WAKEUPRELEASE");
                    if (mWakeLock != null) {
                        mWakeLock.release();
                        mWakeLock = null;
                    }
                    break;
            }
        }
    }

    /**
     * The filter holds only ACTION_ACTIVITY_FINISH, so each delivery finishes the screen without
     * touching the acknowledgement flag.
     */
    private BroadcastReceiver mAlertReceiver = new BroadcastReceiver()
    {
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        if (action.equals("ACTION_ACTIVITY_FINISH"))
        {
            if(DetectBatteryService.showlog) Log.d("[BatteryProtectApp]","BatteryLowTempActivity: closeActivity()-close AlertScreen");
            finish();
        }
    }
    };

    private View.OnClickListener mLowTempListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            if(DetectBatteryService.showlog) Log.d("[BatteryProtectApp]","[KeyPress]: BatteryLowTempActivity: onClick()-close AlertScreen");
        // User already knew low temp
            DetectBatteryService.mUserKnowLowTempAlarm = true;
            // finish leads to onDestroy, which stops the sound and re-enables the keyguard.
            finish();
        }
    };
}
