/*
 * Stand-in for the phone maker's dual-SIM call-state listener, which no registry serves: a plain
 * PhoneStateListener that TelephonyManagerFihAdaptorDual registers for one SIM slot.
 */
package com.melrolia.telephony;

import android.telephony.PhoneStateListener;

public class PhoneStateListenerFih extends PhoneStateListener {
}
