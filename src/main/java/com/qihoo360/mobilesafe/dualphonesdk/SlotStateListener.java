/*
 * PhoneStateListener for one slot of a DualPhoneCardManager: passes each call-state change on to
 * the caller's DualPhoneStateListener together with the slot id.
 */
package com.qihoo360.mobilesafe.dualphonesdk;

import android.telephony.PhoneStateListener;

import com.qihoo360.mobilesafe.dual.base.DualPhoneStateListener;

class SlotStateListener extends PhoneStateListener {

    private final DualPhoneStateListener listener;
    private final int slot;
    private SlotStateListener secondaryListener;

    SlotStateListener(DualPhoneStateListener listener, int slot) {
        this.listener = listener;
        this.slot = slot;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        listener.onCallStateChanged(state, incomingNumber, slot);
    }

    /**
     * The object registered with the second radio, made once so that LISTEN_NONE later reaches
     * the same registration; it reports with the same slot.
     */
    PhoneStateListener getSecondaryListener() {
        if (secondaryListener == null) {
            secondaryListener = new SlotStateListener(listener, slot);
        }
        return secondaryListener;
    }
}
