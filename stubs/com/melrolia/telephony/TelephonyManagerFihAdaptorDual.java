/*
 * Stand-in for the phone maker's dual-SIM telephony adaptor, which no registry serves. It hands
 * each listen call on to the platform TelephonyManager of the subscription in the given SIM slot,
 * or to the default one when SubscriptionManager knows no subscription there.
 */
package com.melrolia.telephony;

import android.content.Context;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

public class TelephonyManagerFihAdaptorDual {

	private final Context mContext;

	public TelephonyManagerFihAdaptorDual(Context context) {
		mContext = context;
	}

	public void listen(PhoneStateListenerFih listener, int events, int slot) {
		TelephonyManager telephony = mContext.getSystemService(TelephonyManager.class);
		SubscriptionInfo info = mContext.getSystemService(SubscriptionManager.class)
				.getActiveSubscriptionInfoForSimSlotIndex(slot);
		if (info != null) {
			telephony = telephony.createForSubscriptionId(info.getSubscriptionId());
		}
		telephony.listen(listener, events);
	}
}
