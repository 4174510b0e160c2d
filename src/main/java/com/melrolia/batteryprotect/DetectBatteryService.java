/*
 * Watches battery broadcasts for the life of a started service, turns each temperature reading
 * into a protection state and launches the matching alert activity. On every
 * ACTION_BATTERY_CHANGED the receiver first refreshes a charging-warning notification. Then,
 * unless a max-temperature shutdown is latched, it runs doBatteryTempratureCheck, which updates
 * mBatteryHealth, WaitNormalMode and mNormalMode and returns what to show. Before any pop-up the
 * receiver records who owns airplane mode, closes dialogs and older alert screens, locks the
 * status bar and broadcasts the screen state; cool-down also force-stops running apps. Call-state
 * listeners for one or two SIMs turn airplane mode on when a call ends during cool-down, and the
 * shutdown broadcast turns it back off only when this service turned it on.
 */
package com.melrolia.batteryprotect;

import android.app.ActivityManager;
import android.app.ActivityManagerNative;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.StatusBarManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.BatteryManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.melrolia.telephony.PhoneStateListenerFih;
import com.melrolia.telephony.TelephonyManagerFihAdaptorDual;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DetectBatteryService extends Service {

	/**
	 * Gates most Log calls in this class; a few start and end markers and the airplane-mode
	 * helpers log regardless.
	 */
	static boolean showlog = true;

	/*GSM Temp mode */
	static boolean mMaxTempShutDown = false;
	/**
	 * Static, so these flags belong to the process rather than to one service instance;
	 * mMaxTempShutDown is latched by doBatteryTempratureCheck at BATT_MAX_TEMP and nothing in this
	 * class clears it, while mUserKnowLowTempAlarm suppresses the low-temperature pop-up and is
	 * reset when the battery leaves the low band.
	 */
	static boolean mUserKnowLowTempAlarm = false;

	/**
	 * Thresholds in degrees Celsius, compared against EXTRA_TEMPERATURE divided by ten. Bands are
	 * half-open: alarm is [55, 68), cool-down [68, 70), max from 70 up, low below 0.
	 * BATT_NORMAL_TEMP is the recovery limit once WaitNormalMode is set; with these defaults
	 * recovery is only tested below 55, so the 60 limit always passes there.
	 */
	public static double BATT_LOW_TEMP = 0.0;
	public static double BATT_ALARM_TEMP = 55.0;
	public static double BATT_COOLDOWN_TEMP = 68.0;
	public static double BATT_NORMAL_TEMP = 60.0;
	public static double BATT_MAX_TEMP = 70.0;
	/**
	 * Tracks who owns airplane mode; SET_ON_BY_BATTERY_AP is set only by the call-state listeners
	 * and is the one case the shutdown handler undoes.
	 */
	public static AirPlaneModeStatus mAirPlaneModestatus = AirPlaneModeStatus.SET_OFF; 
	
	/**
	 * Current protection state, kept in mBatteryHealth between broadcasts.
	 */
	private enum BatteryHealth {
		LOW_TEMP, ALARM, COOLDOWN, NORMAL, MAX_TEMP, GOOD
	}

	/**
	 * What one broadcast should make the receiver do; NOT_PROCESS means show nothing.
	 */
	private enum BatteryHealthStatus {
		ENTER_LOW_TEMP_MODE,
		ENTER_ALARM_MODE, ENTER_COOLDOWN_MODE, ENTER_NORMAL_MODE,
		ENTER_MAX_TEMP_MODE,
		NOT_PROCESS
	}
	
	public enum AirPlaneModeStatus{
		SET_ON_BY_OTHER_AP,
		SET_ON_BY_BATTERY_AP,
		SET_OFF
	}

	/**
	 * Which state the battery is recovering from, passed to BatteryNormalActivity as the
	 * ENTER_NORMAL_STATUS extra.
	 */
	public enum BatteryNormalStatus {
		EXIT_ALARM_MODE, EXIT_COOLDOWN_MODE, EXIT_MAX_TEMP_MODE, NOT_PROCESS
	}

	private int mHealth = 0;
	private double mTemprature = 0;
	private static Context mContext;
	private IntentFilter mIntentFilter;
	/**
	 * Fetched lazily in the receiver before the first alert; StatusBarDropSetting dereferences it,
	 * so it relies on that fetch having happened.
	 */
	private StatusBarManager mStatusBar = null;
	/**
	 * Set when an alarm, cool-down or max-temperature screen is launched and cleared when the
	 * normal screen is launched; while set, a reading in [0, 55) becomes NORMAL instead of GOOD,
	 * so the recovery screen is shown.
	 */
	private boolean WaitNormalMode = false;
	private String sHealth = null;
	/**
	 * Mirrors the last CoolDown_Mode extra received; the call-state listeners read it to decide
	 * whether to turn airplane mode on.
	 */
	private boolean NowInCoolDownMode = false;
	private BatteryHealthStatus Healthstatus = BatteryHealthStatus.NOT_PROCESS;
	private BatteryHealth mBatteryHealth = BatteryHealth.GOOD;
	private BatteryNormalStatus mNormalMode = BatteryNormalStatus.NOT_PROCESS;

	@Override
	public void onCreate() {
		super.onCreate();
		// Stored statically because the static setAirplaneModeOn reaches the content resolver and
		// sends broadcasts through it.
		mContext = this;

		if (showlog)
		Log.d("[BatteryProtectApp]",
				"DetectBatteryService:start DetectBatteryService and prepare to receive ACTION_BATTERY_CHANGED");

		mIntentFilter = new IntentFilter(); // for ACTION_BATTERY_CHANGED
		mIntentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		mIntentFilter.addAction(Intent.ACTION_SHUTDOWN);
		mIntentFilter.addAction("com.melrolia.action.BatteryProtect_CoolDown_Mode");
		mIntentFilter.addAction("com.melrolia.action.BatteryProtect_NoBatteryProtectScreen");
		// Only senders holding this signature permission, this app and the system, are heard.
		mContext.registerReceiver(mReceiver, mIntentFilter, "com.melrolia.permission.BatteryProtect", null);
		
		ProjectInfo.ProjectInfo(mContext);
        // With dual SIM configured, one listener per slot is registered; otherwise a single
        // listener watches the default TelephonyManager.
        if(isMultiSimEnabled()) {    
    		if (showlog)Log.d("[BatteryProtectApp]","DetectBatteryService: Muti SIM " );    		
    		registerMSimPhoneStateListener();
    	}else{
    		if (showlog)Log.d("[BatteryProtectApp]","DetectBatteryService: Single SIM " );    		
    	  TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
          telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);    		
    	} 
	}

    private boolean isMultiSimEnabled() {
    	// Only the values dsds and dsda count as multi-SIM; an unset property or any other value
    	// gives false.
    	String multiSimConfig = SystemProperties.get("persist.multisim.config");
        if ((multiSimConfig != null) && (multiSimConfig.equals("dsds") || multiSimConfig.equals("dsda"))) {
            return true; // Device supports MSim.
        }
        else return false;
    } 
	@Override
	public IBinder onBind(Intent intent) {
		// The service is started, not bound, so binding returns no interface.
		return null;
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (showlog) {
			Log.d("[BatteryProtectApp]","DetectBatteryService: onDestroy()");  	
		}
        // Tells listeners to drop the protect screen and cool-down mode, so nothing stays locked
        // after the service goes away.
        Intent ActivityIntent1 = new Intent("com.melrolia.action.Phone_BatteryProtect_Screen");
		ActivityIntent1.putExtra("Screen_ONOFF", "OFF");
		sendBroadcast(ActivityIntent1);
		Intent ActivityIntent2 = new Intent("com.melrolia.action.Phone_BatteryProtect_CoolDownMode");
		ActivityIntent2.putExtra("CoolDown_Mode", "OFF");
		sendBroadcast(ActivityIntent2);
		
		// Matches the registration in onCreate; the single-SIM listener is then detached with
		// LISTEN_NONE.
		mContext.unregisterReceiver(mReceiver);
		((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE)).listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
	}

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			//When receive ACTION_BATTERY_CHANGED
			if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
         		// Runs before the max-temperature early return below, so the charging notification
         		// is refreshed on every battery broadcast.
         		CheckIfOverHeat(intent);
				/* Get system battery status */
				mHealth = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
				// EXTRA_TEMPERATURE is in tenths of a degree, so 553 becomes 55.3; a missing extra
				// reads as 0.0, which lies in the good band.
				mTemprature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10.0;
				if (showlog)
				Log.d("[BatteryProtectApp]",
						"DetectBatteryService:receive ACTION_BATTERY_CHANGED"
								+ " -[System mHealth:" + mHealth
								+ "  mTemprature:" + mTemprature + "]");
				// Once the max-temperature latch is set, every later battery broadcast skips the
				// temperature check and relaunches the max-temperature screen, unless the
				// emergency property is true, in which case it only logs.
				if (mMaxTempShutDown)
				{
					boolean hasEmergencyAndHasReachedMaxTemp = SystemProperties.getBoolean("persist.gsmapp.emgy.prog", false);
					if(!hasEmergencyAndHasReachedMaxTemp)
					{
						if (showlog)
						Log.d("[BatteryProtectApp]","DetectBatteryService:phone's temperature has reached the maximum operating temperature,and now will shut down");  	

						WaitNormalMode = true;
						Intent ShutDownAcivityIntent = new Intent();
						ShutDownAcivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
						ShutDownAcivityIntent.setClassName("com.melrolia.batteryprotect", "com.melrolia.batteryprotect.BatteryMaxTempActivity");
						startActivity(ShutDownAcivityIntent);

                   	}
					else
					{
					if (showlog)
						Log.d("[BatteryProtectApp]","DetectBatteryService:phone's temperature had reached the maximum operating temperature,but still has emergency, so not shut down"); 	
					} 
                    return;
				}

				/*
				 * Check the temperature and update the status
				 */
                 
				Healthstatus = doBatteryTempratureCheck(mTemprature);
				 
				/* Launch alert activity */
				if (Healthstatus != BatteryHealthStatus.NOT_PROCESS) {
					// The persist.gsmapp.emgy.prog property gates all pop-ups; while it is true
					// the state still advances, but nothing is shown and WaitNormalMode keeps its
					// value.
					boolean hasEmergency = SystemProperties.getBoolean(
							"persist.gsmapp.emgy.prog", false);
					boolean IsHighTempProtect = true;
					// Recorded before anything changes, so airplane mode that is on but not set by
					// this service becomes SET_ON_BY_OTHER_AP.
					AirplaneModeSetting();
					if (!hasEmergency) {
						if (showlog)
						Log.d("[BatteryProtectApp]","DetectBatteryService:-"	+ "No Emergency Call Connecting,so pop up");
						// System dialogs and any earlier alert screen are closed first, so the new
						// alert is the only one on top.
						CloseSystemWindows();
						closeActivity();// close activity before launch next new activity
								
						//hide statusbar
						if(mStatusBar == null) {
							mStatusBar = (StatusBarManager) context.getSystemService(Context.STATUS_BAR_SERVICE);
						}
						
						Intent AlertAcivityIntent = new Intent();
						// NEW_TASK is needed because the start comes from a service context;
						// CLEAR_TOP brings an existing instance of the same alert to the top.
						AlertAcivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
						
						// ALARM, COOLDOWN and MAX_TEMP are reported again on every broadcast while
						// they hold, so their screen is relaunched each time the battery state
						// changes.
						if (Healthstatus == BatteryHealthStatus.ENTER_ALARM_MODE) {
							WaitNormalMode = true;
							AlertAcivityIntent.setClassName("com.melrolia.batteryprotect", "com.melrolia.batteryprotect.BatteryAlarmActivity");
							startActivity(AlertAcivityIntent);
						}
						else if (Healthstatus == BatteryHealthStatus.ENTER_COOLDOWN_MODE) {
							WaitNormalMode = true;
							// Force-stops running tasks before the cool-down screen is shown; this
							// app's own package is excluded there, so the screen survives.
							DetectBatteryService.this.ShutDownAllRunningApp();
							
							AlertAcivityIntent.setClassName("com.melrolia.batteryprotect",
								"com.melrolia.batteryprotect.BatteryCoolDownActivity");
							 
							startActivity(AlertAcivityIntent);
							 
						} 
						else if (Healthstatus == BatteryHealthStatus.ENTER_NORMAL_MODE) {
							// Clearing the flag makes the next reading below 55 resolve to GOOD,
							// so the normal screen appears once per recovery.
							WaitNormalMode = false;
							AlertAcivityIntent.setClassName("com.melrolia.batteryprotect",
								"com.melrolia.batteryprotect.BatteryNormalActivity");
							// Enum extra whose value was derived from the previous state in
							// doBatteryTempratureCheck.
							AlertAcivityIntent.putExtra("ENTER_NORMAL_STATUS", mNormalMode);
							startActivity(AlertAcivityIntent);
						}
						else if (Healthstatus == BatteryHealthStatus.ENTER_MAX_TEMP_MODE) {
							WaitNormalMode = true;
							AlertAcivityIntent.setClassName("com.melrolia.batteryprotect", "com.melrolia.batteryprotect.BatteryMaxTempActivity");
							startActivity(AlertAcivityIntent);
						}
						else if (Healthstatus == BatteryHealthStatus.ENTER_LOW_TEMP_MODE) {
							// Low temperature shows its own screen but neither locks the status
							// bar nor broadcasts the protect-screen state.
							IsHighTempProtect = false;
							if(!mUserKnowLowTempAlarm)
							{
								if (showlog)
								Log.d("[BatteryProtectApp]","DetectBatteryService:-User does not know Low Temp Alarm,so pop up");
								AlertAcivityIntent.setClassName("com.melrolia.batteryprotect","com.melrolia.batteryprotect.BatteryLowTempActivity");
								startActivity(AlertAcivityIntent);
							}
							else
							{
								if (showlog)
								Log.d("[BatteryProtectApp]","DetectBatteryService:-User known Low Temp Alarm,so not pop up");
							} 
						}
                         
						// Taken for alarm, cool-down, max temperature and also normal, so the
						// normal screen too starts with the status bar locked; the
						// NoBatteryProtectScreen action undoes this.
						if(IsHighTempProtect)
						{	
							StatusBarDropSetting(false);
							Intent ActivityIntent = new Intent("com.melrolia.action.Phone_BatteryProtect_Screen");
							ActivityIntent.putExtra("Screen_ONOFF", "ON");
							sendBroadcast(ActivityIntent);
						}
					} else { 
						if (showlog)
						Log.d("[BatteryProtectApp]","DetectBatteryService:-"	+ "Emergency Call Connecting,so not pop up");
					}

				}

			} //end of if battery changed

			//Receive ACTION_BATTERY_CHANGED end
			else if (action.equals("com.melrolia.action.BatteryProtect_NoBatteryProtectScreen")) {
				if (showlog)
				{
					Log.d("[BatteryProtectApp]","DetectBatteryService: BatteryProtect_NoBatteryProtectScreen");
					Log.d("[BatteryProtectApp]","****************************************End*****************************************");
				}
				
				// Unlocks expand and recents and broadcasts the protect screen as off; this relies
				// on mStatusBar having been fetched by an earlier alert.
				StatusBarDropSetting(true);
                Intent ActivityIntent = new Intent("com.melrolia.action.Phone_BatteryProtect_Screen");
				ActivityIntent.putExtra("Screen_ONOFF", "OFF");
				sendBroadcast(ActivityIntent);

			}
			else if (action.equals("com.melrolia.action.BatteryProtect_CoolDown_Mode")) 
			{
				if (showlog)
				Log.d("[BatteryProtectApp]","DetectBatteryService: BatteryProtect_CoolDown_Mode");	
				Intent ActivityIntent =	new Intent("com.melrolia.action.Phone_BatteryProtect_CoolDownMode");
				// Values other than ON and OFF leave NowInCoolDownMode unchanged and forward the
				// broadcast without the extra.
				String CoolDown_Mode = intent.getExtras().getString("CoolDown_Mode");	
				if(CoolDown_Mode.equals("ON"))
				{
					NowInCoolDownMode = true;
					ActivityIntent.putExtra("CoolDown_Mode", "ON");
				}	
			    else if(CoolDown_Mode.equals("OFF"))
				{
				    NowInCoolDownMode =	false;
				    ActivityIntent.putExtra("CoolDown_Mode", "OFF");
				}
				sendBroadcast(ActivityIntent);
				 
			}           
			else if (action.equals(Intent.ACTION_SHUTDOWN))
			{
				// Refreshed first, so if airplane mode has since been turned off the owner resets
				// to SET_OFF and the setting is left untouched.
				AirplaneModeSetting();
				if (showlog) Log.d("[BatteryProtectApp]","DetectBatteryService: ACTION_SHUTDOWN");
				// Only airplane mode turned on by this service is turned off on shutdown; one set
				// elsewhere is kept.
				if(mAirPlaneModestatus==AirPlaneModeStatus.SET_ON_BY_BATTERY_AP)
				{
					if (showlog) Log.d("[BatteryProtectApp]","DetectBatteryService: SHUTDOWN & Exit AirPlane mode (turn off airplane mode)");
					setAirplaneModeOn(false);
				}
	      	     else if (showlog) Log.d("[BatteryProtectApp]","DetectBatteryService: SHUTDOWN & dont care AirPlane mode");
			}
		}// end of onReceive
	};// end of mReceiver
	 
	private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// Only the move to idle matters: when a call ends during cool-down, the service claims
			// airplane mode and turns it on.
			if (state == TelephonyManager.CALL_STATE_IDLE) {
				if (showlog) Log.d("[BatteryProtectApp]","CALL_STATE_IDLE");
				//Exit Cool Down mode
				if (NowInCoolDownMode) {
					if (showlog) Log.d("[BatteryProtectApp]","CALL_STATE_IDLE-ENTER_COOLDOWN_MODE"); 
					if (showlog) Log.d("[BatteryProtectApp]","[KeyPress]: mPhoneStateListener: End emergency call");
					// Ownership is set before the switch, so a later AirplaneModeSetting keeps
					// SET_ON_BY_BATTERY_AP rather than turning it into SET_ON_BY_OTHER_AP.
					mAirPlaneModestatus = AirPlaneModeStatus.SET_ON_BY_BATTERY_AP;
					setAirplaneModeOn(true);
				}
			}
		}
	};

	/**
	 * Advances mBatteryHealth from one reading and returns which screen to show. With the
	 * defaults, 57 gives ALARM and ENTER_ALARM_MODE; 69 gives COOLDOWN; a later 60 stays COOLDOWN;
	 * 50 with WaitNormalMode set gives NORMAL with EXIT_COOLDOWN_MODE; 50 again, after the normal
	 * screen cleared the flag, gives GOOD and NOT_PROCESS.
	 */
	private BatteryHealthStatus doBatteryTempratureCheck(double mTemprature) {
		BatteryHealthStatus Mstatus = BatteryHealthStatus.NOT_PROCESS;
        
		// judge battery health from the temperature
		if (mBatteryHealth == BatteryHealth.LOW_TEMP && mTemprature >= 0) {
			mBatteryHealth = BatteryHealth.GOOD;
			sHealth = "GOOD";
			mUserKnowLowTempAlarm = false;
			closeActivity();
			if (showlog)
			Log.d("[BatteryProtectApp]",
					"DetectBatteryService:phone will exit Low temp mode");
		}
		if (mTemprature >= BATT_ALARM_TEMP && mTemprature < BATT_COOLDOWN_TEMP) {
			// Cool-down holds inside the alarm band: a reading of 60 after 69 keeps COOLDOWN, and
			// the method still returns ENTER_COOLDOWN_MODE.
			if(mBatteryHealth != BatteryHealth.COOLDOWN)
			{
				mBatteryHealth = BatteryHealth.ALARM;
				sHealth = "ALARM";
				if (showlog)
			         Log.d("[BatteryProtectApp]",
					      "DetectBatteryService:phone will enter alarm mode");

			} else {
				if (showlog)
					Log.d("[BatteryProtectApp]",
					"DetectBatteryService:phone is in cool down mode now,so will not display waring mode");
                 }
		} else if (mTemprature >= BATT_COOLDOWN_TEMP
				&& mTemprature < BATT_MAX_TEMP) {
			mBatteryHealth = BatteryHealth.COOLDOWN;
			sHealth = "COOLDOWN";
			if (showlog)
			Log.d("[BatteryProtectApp]",
					"DetectBatteryService:phone will enter cool down mode");

		} else if (mTemprature >= BATT_MAX_TEMP) {
			mBatteryHealth = BatteryHealth.MAX_TEMP;										
			sHealth = "MAX_TEMP";
			// Latches the shutdown path in the receiver from the next broadcast on.
			mMaxTempShutDown = true;
			if (showlog)
			Log.d("[BatteryProtectApp]",
					"DetectBatteryService:phone will enter MAX temp mode");

		} else if (mTemprature < BATT_LOW_TEMP) {
			mBatteryHealth = BatteryHealth.LOW_TEMP;
			sHealth = "LOW_TEMP";
			if (showlog)
			Log.d("[BatteryProtectApp]",
					"DetectBatteryService:phone will enter LOW temp mode");

		} 
		else if (WaitNormalMode)
		{
			// Reached only for readings from 0 up to the alarm limit. The previous state picks the
			// exit reason, and any state other than alarm, cool-down or max temperature gives
			// NOT_PROCESS.
			if (mTemprature < BATT_NORMAL_TEMP) {
	          BatteryHealth mOldBatteryHealth = mBatteryHealth;
			  if (mOldBatteryHealth == BatteryHealth.ALARM) {
					mNormalMode = BatteryNormalStatus.EXIT_ALARM_MODE;
				} else if (mOldBatteryHealth == BatteryHealth.COOLDOWN) {
					mNormalMode = BatteryNormalStatus.EXIT_COOLDOWN_MODE;
				} else if (mOldBatteryHealth == BatteryHealth.MAX_TEMP) { 
					mNormalMode = BatteryNormalStatus.EXIT_MAX_TEMP_MODE;
                 } else mNormalMode = BatteryNormalStatus.NOT_PROCESS;
				
				mBatteryHealth = BatteryHealth.NORMAL;
				sHealth = "NORMAL";

					if (showlog)
				Log.d("[BatteryProtectApp]",
						"DetectBatteryService:phone is in in Cool Down mode or Alarm Mode now,so will enter normal mode");

			} else {

				if (showlog)
					Log.d("[BatteryProtectApp]",
					"DetectBatteryService:phone is in in Cool Down mode or Alarm Mode now,need to wait T < 60\ufffdXC, so will not change status");
			}
		} 
		else {
			// No alert is pending: the reading is in the good band and no recovery is awaited.
			mNormalMode = BatteryNormalStatus.NOT_PROCESS;
			mBatteryHealth = BatteryHealth.GOOD;
			sHealth = "GOOD";
			if (showlog)
			Log.d("[BatteryProtectApp]",
					"DetectBatteryService:phone not in any mode now,and health is Good");

		}

		// judge if function display UI return status for UI display
		if (mBatteryHealth == BatteryHealth.ALARM)// launch ALARM MODE
		{
			if (showlog)
			{
				Log.d("[BatteryProtectApp]","****************************Start*****************************************************");
				Log.d("[BatteryProtectApp]","DetectBatteryService:receive ACTION_BATTERY_CHANGED"										
						+ " -[Battery AP Health:" + sHealth + "  mTemprature:"
						+ mTemprature + "]");
				Log.d("[BatteryProtectApp]",
						"DetectBatteryService:will display warning alert");
			}
             Mstatus = BatteryHealthStatus.ENTER_ALARM_MODE;
		} else if (mBatteryHealth == BatteryHealth.COOLDOWN) {
			if (showlog)
			{
				Log.d("[BatteryProtectApp]","*****************************Start****************************************************");
				Log.d("[BatteryProtectApp]","DetectBatteryService:receive ACTION_BATTERY_CHANGED"
						+ " -[Battery AP Health:" + sHealth + "  mTemprature:"
						+ mTemprature + "]");
				Log.d("[BatteryProtectApp]","-DetectBatteryService:will display CoolDown alert");
			}
			Mstatus = BatteryHealthStatus.ENTER_COOLDOWN_MODE;
		} 
		else if (mBatteryHealth == BatteryHealth.NORMAL
					&&  WaitNormalMode)
		{
			if (showlog)
			{
				Log.d("[BatteryProtectApp]","****************************Start*****************************************************");
				Log.d("[BatteryProtectApp]","DetectBatteryService:receive ACTION_BATTERY_CHANGED"
						+ " -[Battery AP Health:" + sHealth+ "  mTemprature:"+ mTemprature + "]");
				Log.d("[BatteryProtectApp]",
						"DetectBatteryService:will display normal mode alert");
			}
             Mstatus = BatteryHealthStatus.ENTER_NORMAL_MODE;
		} else if (mBatteryHealth == BatteryHealth.MAX_TEMP)
		{
			if (showlog)
			{
				Log.d("[BatteryProtectApp]","****************************Start*****************************************************");
				Log.d("[BatteryProtectApp]","DetectBatteryService:receive ACTION_BATTERY_CHANGED"										
						+ " -[Battery AP Health:" + sHealth + "  mTemprature:"
						+ mTemprature + "]");
				Log.d("[BatteryProtectApp]", "DetectBatteryService:will display max temperature alert");
			}
			Mstatus = BatteryHealthStatus.ENTER_MAX_TEMP_MODE;
		} else if (mBatteryHealth == BatteryHealth.LOW_TEMP)
		{
			if (showlog)
			{
				Log.d("[BatteryProtectApp]","****************************Start*****************************************************");
				Log.d("[BatteryProtectApp]","DetectBatteryService:receive ACTION_BATTERY_CHANGED"										
						+ " -[Battery AP Health:" + sHealth + "  mTemprature:"
						+ mTemprature + "]");
				Log.d("[BatteryProtectApp]", "DetectBatteryService:will display low temperature alert"); 
			}
			Mstatus = BatteryHealthStatus.ENTER_LOW_TEMP_MODE;
		}

		else
		{
			if (showlog)
			Log.d("[BatteryProtectApp]", "DetectBatteryService:-Not need to display");
		}
		return Mstatus;
	}// end of doBatteryTempratureCheck

	/**
	 * Closes system dialogs only once the activity manager reports the system ready; a
	 * RemoteException is ignored and the alert launches anyway.
	 */
	private void CloseSystemWindows() {
		if (ActivityManagerNative.isSystemReady()) {
			try {
				ActivityManagerNative.getDefault().closeSystemDialogs(
						"BatteryProtect");
			} catch (RemoteException e) {
			}
		}
	}  
  	
   /**
    *	close UI activity before launch new activity
    **/
	private void closeActivity() {
	    // Implicit broadcast sent without a permission, ahead of each new alert, so an earlier
	    // alert screen can finish itself.
	    Intent intent = new Intent("ACTION_ACTIVITY_FINISH"); //close all activity if received
	    sendBroadcast(intent);      
	}
	
	/**
	 * stop or start statusBar drop,
	 * true  - start statusBar drop
	 * false - stop statusBar drop
	 */
    private void StatusBarDropSetting(boolean enable) {
	     
		// DISABLE_NONE restores everything; otherwise only expanding the shade and the recents
		// button are blocked.
		if (enable)
			mStatusBar.disable(StatusBarManager.DISABLE_NONE);
		else 
			mStatusBar.disable(StatusBarManager.DISABLE_EXPAND | StatusBarManager.DISABLE_RECENT);
	}
	
    //get launch app
	private List<HomeInfo> QueryHomeApp() {        
        // Every activity answering MAIN with the HOME category is treated as a launcher, so all
        // installed home apps are spared, not just the default one.
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_HOME);   
        List<ResolveInfo> rList = getPackageManager().queryIntentActivities(mainIntent, 0);
	    List<HomeInfo> homeList = new ArrayList<HomeInfo>();
	          	   
	    for (ResolveInfo r : rList) {  
	    	HomeInfo newHome = new HomeInfo(r);	    
	        homeList.add(newHome);
	    	String mStrLog = "QueryHomeApp() phone's home app =  " + r.activityInfo.packageName;
		    if (showlog) {
	    		   Log.i("[BatteryProtectApp]", mStrLog);
			}
	    }       	
        return homeList;
    }
	/**
	 * Looks at the 10 most recent tasks only. A task's base-activity package is kept if it is a
	 * home app, this app, the phone app or the desk clock, and is force-stopped otherwise; tasks
	 * beyond the tenth are left running.
	 */
	void ShutDownAllRunningApp() {		
		if(showlog) Log.d("[BatteryProtectApp]", "DetectBatteryService: ShutDownAllRunningApp()");
		List<HomeInfo> homeList = QueryHomeApp();		
		ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);	
		int GetTaskCount = 10;
		List<ActivityManager.RunningTaskInfo> mRunningAllTasks;  
		mRunningAllTasks = mActivityManager.getRunningTasks(GetTaskCount);
		int size = mRunningAllTasks.size();
		Log.d("[BatteryProtectApp]", "DetectBatteryService: ShutDownAllRunningApp() Start to check ");				
		for (int i = 0; i < size; i++) {				
			boolean mIsLauncherAP = false;				 
			String mPackageName;
			ActivityManager.RunningTaskInfo mRunningTasks = mRunningAllTasks.get(i);
			Iterator<HomeInfo> mlter = homeList.iterator();	
			while (mlter.hasNext()) {
				HomeInfo mHomeAp = mlter.next();
				mPackageName = mHomeAp.packageName;
				// The scan has no early exit and always runs over every home app, even after a
				// match.
				if (mRunningTasks.baseActivity.getPackageName().equals(mPackageName)) {
				   mIsLauncherAP = true;					   
				}
			}

			if (mIsLauncherAP) {					
				String mStrLog = "Skip Killing Home PackageName: " + mRunningTasks.baseActivity.getPackageName();
				if (showlog) Log.i("[BatteryProtectApp]",mStrLog);					
						
			}
			else if (mRunningTasks.baseActivity.getPackageName().

				equals("com.melrolia.batteryprotect")
				|| mRunningTasks.baseActivity.getPackageName().equals("com.android.phone")
				|| mRunningTasks.baseActivity.getPackageName().equals("com.android.deskclock")) {					
				
					String mStrLog = "Skip Killing PackageName: " + mRunningTasks.baseActivity.getPackageName();
				  if (showlog) Log.i("[BatteryProtectApp]",mStrLog);					
				
			} else {					
				String mStrLog = "Will Killing PackageName: " + mRunningTasks.baseActivity.getPackageName();
				if (showlog) Log.i("[BatteryProtectApp]",mStrLog);					
				// Stops the whole package, not just this task, so the package's other tasks end
				// too.
				mActivityManager.forceStopPackage(mRunningTasks.baseActivity.getPackageName());					 
			}				
		} //end of For 			
			
		Log.d("[BatteryProtectApp]", "DetectBatteryService: ShutDownAllRunningApp() End to check ");			 	
	}
	/**
	 * Inner class holding the activity and package names copied from a ResolveInfo; only
	 * packageName is read in this class.
	 */
	public class HomeInfo {
		public String name;
		public String packageName;
		public HomeInfo(ResolveInfo rInfo){   
			name = rInfo.activityInfo.name;   
			packageName = rInfo.activityInfo.packageName;   	  
		}
	}
	
	private final boolean isAirplaneModeEnable() { 
		boolean isAirPlaneModeOn = false;
		// JELLY_BEAN is API 16. Up to it the setting is read through Settings.System and must
		// equal 1; later it is read through Settings.Global, where any nonzero value counts as on.
		if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.JELLY_BEAN) {	
			Log.i("[BatteryProtectApp]", "isAirplaneModeEnable() android version <= 4.1");
			isAirPlaneModeOn = (Settings.System.getInt(mContext.getContentResolver(),
					  Settings.Global.AIRPLANE_MODE_ON, 0) == 1);
		} else {
			Log.i("[BatteryProtectApp]", "isAirplaneModeEnable() android version > 4.1");
			isAirPlaneModeOn = (Settings.Global.getInt(mContext.getContentResolver(),
		                         Settings.Global.AIRPLANE_MODE_ON, 0) != 0);		
		}
		
		return isAirPlaneModeOn;
	}    
    /**
     * Static and built on mContext, so it needs onCreate to have run. It writes the setting first,
     * then sends ACTION_AIRPLANE_MODE_CHANGED with the new value in the state extra; on newer
     * versions the broadcast goes to all users.
     */
    public static void setAirplaneModeOn(boolean enabling) {
    	if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.JELLY_BEAN) { 
    		Log.i("[BatteryProtectApp]", "setAirplaneModeOn() android version <= 4.1"); 
    		Settings.System.putInt(mContext.getContentResolver(),
                    Settings.Global.AIRPLANE_MODE_ON, enabling ? 1 : 0);
            Intent mIntent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
            mIntent.putExtra("state", enabling);
            mContext.sendBroadcast(mIntent);
    	} else {
    		Log.i("[BatteryProtectApp]", "setAirplaneModeOn() android version > 4.1");
    		Settings.Global.putInt(mContext.getContentResolver(),
                    Settings.Global.AIRPLANE_MODE_ON, enabling ? 1 : 0);
            Intent mIntent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
            mIntent.putExtra("state", enabling);
            mContext.sendBroadcastAsUser(mIntent, UserHandle.ALL);       
    	}
    }

	private final void AirplaneModeSetting()
	{
		// On with owner SET_ON_BY_BATTERY_AP keeps that owner, on with any other owner becomes
		// SET_ON_BY_OTHER_AP, and off always resets to SET_OFF, dropping this service's claim.
		boolean mRunningStatus = isAirplaneModeEnable();
		if(mRunningStatus){
			if(mAirPlaneModestatus!=AirPlaneModeStatus.SET_ON_BY_BATTERY_AP)
				mAirPlaneModestatus = AirPlaneModeStatus.SET_ON_BY_OTHER_AP;
		}else{
			mAirPlaneModestatus = AirPlaneModeStatus.SET_OFF;
		}	 
		if (showlog)
			Log.d("[BatteryProtectApp]", "AirplaneModeSetting() = "+mAirPlaneModestatus);
	}

    /**
     * Builds a fresh listener on each call, so each SIM slot gets its own instance; its body
     * matches mPhoneStateListener.
     */
    private PhoneStateListenerFih getMSimPhoneStateListener() {
    PhoneStateListenerFih mMSimPhoneStateListener = new PhoneStateListenerFih() {
		public void onCallStateChanged(int state, String incomingNumber) {
			if (state == TelephonyManager.CALL_STATE_IDLE) {
				if (showlog) Log.d("[BatteryProtectApp]","CALL_STATE_IDLE"); 
				//Exit Cool Down mode
				if (NowInCoolDownMode) {
					if (showlog) Log.d("[BatteryProtectApp]","mMSimPhoneStateListener : CALL_STATE_IDLE-ENTER_COOLDOWN_MODE"); 
					if (showlog) Log.d("[BatteryProtectApp]","mMSimPhoneStateListener : End emergency call");
					mAirPlaneModestatus = AirPlaneModeStatus.SET_ON_BY_BATTERY_AP;
					setAirplaneModeOn(true);
				}
			}
		}
	};
	return mMSimPhoneStateListener;
	}
	public void registerMSimPhoneStateListener() {
	    Log.i("[BatteryProtectApp]", "DetectBatteryService: registerPhoneStateListener start"); 
	    TelephonyManagerFihAdaptorDual MSimTelephonyManager = new TelephonyManagerFihAdaptorDual(this.getBaseContext() );
	    PhoneStateListenerFih  ListenerFih0 = getMSimPhoneStateListener(); 
	    PhoneStateListenerFih  ListenerFih1 = getMSimPhoneStateListener();
	    // Slots 0 and 1 are fixed, and the listeners are not kept in fields.
	    MSimTelephonyManager.listen(ListenerFih0, PhoneStateListener.LISTEN_CALL_STATE, 0);
	    MSimTelephonyManager.listen(ListenerFih1, PhoneStateListener.LISTEN_CALL_STATE, 1);
	    Log.i("[BatteryProtectApp]","DetectBatteryService: registerPhoneStateListener end");
	}

	/**
	 * Posts the hot-battery notification when a charger is connected but the battery is too hot or
	 * too cold and the status is discharging, not charging or full. For example, USB at 56.0 with
	 * NOT_CHARGING shows it, while the same reading with CHARGING clears it.
	 */
	private final void CheckIfOverHeat(Intent intent) {
		boolean showchargingwarn = false;
		//Get status with intent broadcast
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
        int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
        int plugType = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        double temprature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10.0;
        if (showlog) Log.d("[BatteryProtectApp]","CheckIfOverHeat()- status = "+status+" health = "+health+" temprature = "+temprature+" plugType = "+plugType);
        // Any other plug type, including unplugged, returns before the notification is touched, so
        // one already posted stays up.
        if(plugType == BatteryManager.BATTERY_PLUGGED_AC || plugType == BatteryManager.BATTERY_PLUGGED_USB)
            {
        Log.d("[BatteryProtectApp]","CheckIfOverHeat()-has plug AC/USB");
        }else{
        Log.d("[BatteryProtectApp]","CheckIfOverHeat()-not plug AC/USB");
        	return;
        }
         
		if((temprature >= BATT_ALARM_TEMP || temprature < BATT_LOW_TEMP) && (status == BatteryManager.BATTERY_STATUS_DISCHARGING || status == BatteryManager.BATTERY_STATUS_NOT_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL))
		{
		if (showlog) Log.d("[BatteryProtectApp]","CheckIfOverHeat()-temprature >=55  temprature <0  and should charging but can't");
			showchargingwarn = true;
		}
		// Always cancels first and reposts only when needed, so the notification follows the
		// latest reading.
		UpdateStatusBar(false);
		if (showchargingwarn) UpdateStatusBar(true);
	}
	
	private final void UpdateStatusBar(boolean show) {
	
	if(showlog)Log.d("[BatteryProtectApp]","UpdateStatusBar() show="+show);
		NotificationManager nm = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// When the charging state to set the notification
		int resou;
		String Batterywariningmessage;			
		if (show) {
		    resou =  R.drawable.fih_stat_sys_battery_hot;
		    Batterywariningmessage = mContext.getResources().getString(R.string.fih_battery_protect_batterywaringmessagehight1_adding_txt);
			 		   
			// Uses the legacy Notification constructor and setLatestEventInfo; the content intent
			// wraps an empty Intent.
			Notification notification = new Notification(resou, null, System.currentTimeMillis());
			notification.flags = Notification.FLAG_SHOW_LIGHTS;
			String BatterywariningTitle = mContext.getResources().getString(R.string.fih_battery_protect_batterywaringtitle_adding_txt);
			PendingIntent i = PendingIntent.getActivity(mContext, 0, new Intent(), 0);
			notification.setLatestEventInfo(mContext, BatterywariningTitle, Batterywariningmessage, i);
			// One fixed id serves both cancel and notify, so at most one such notification exists
			// at a time.
			nm.cancel(17302822);
			nm.notify(17302822, notification);
		}else{
			nm.cancel(17302822);
		}
	}
}// end of DetectBatteryService
