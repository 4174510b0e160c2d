/*
 * Starts DetectBatteryService for every broadcast it is handed, without reading the intent's
 * action or extras, and keeps no state.
 */
package com.melrolia.batteryprotect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts DetectBatteryService when the device has finished booting.
 */
public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(context, DetectBatteryService.class));
	}
}
