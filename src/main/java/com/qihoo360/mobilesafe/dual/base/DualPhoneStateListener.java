/*
 * Callback that the host hands to listen: call-state changes of either slot, with the slot id.
 */
package com.qihoo360.mobilesafe.dual.base;

public interface DualPhoneStateListener {

    void onCallStateChanged(int state, String incomingNumber, int simId);
}
