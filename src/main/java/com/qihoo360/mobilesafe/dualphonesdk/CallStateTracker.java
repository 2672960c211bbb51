/*
 * Receiver that remembers the last call state of slots 0 and 1, which CallStateHandler replays.
 */
package com.qihoo360.mobilesafe.dualphonesdk;

import android.content.BroadcastReceiver;
import android.telephony.TelephonyManager;

abstract class CallStateTracker extends BroadcastReceiver {

    final int[] callStates = {TelephonyManager.CALL_STATE_IDLE, TelephonyManager.CALL_STATE_IDLE};
}
