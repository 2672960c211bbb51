/*
 * Call state by broadcast, for phones whose cards don't report it to listeners. It keeps the
 * listeners that asked for call state, replays the current states to each new one through
 * CallStateHandler, and on each phone-state broadcast reads every card's call state and tells all
 * listeners of each slot whose state changed.
 */
package com.qihoo360.mobilesafe.dualphonesdk;

import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.qihoo360.mobilesafe.dual.base.BaseDualPhone;
import com.qihoo360.mobilesafe.dual.base.DualPhoneStateListener;

import java.util.ArrayList;

public class PhoneStateReceiver extends CallStateTracker {

    private final ArrayList<BaseDualPhone> cards;
    private final ArrayList<DualPhoneStateListener> listeners = new ArrayList<DualPhoneStateListener>();
    private final CallStateHandler handler = new CallStateHandler(this);

    PhoneStateReceiver(ArrayList<BaseDualPhone> cards) {
        this.cards = cards;
    }

    ArrayList<DualPhoneStateListener> getListeners() {
        return listeners;
    }

    /**
     * Keeps the listener while events asks for call state and drops it otherwise.
     */
    void listen(DualPhoneStateListener listener, int events) {
        if ((events & PhoneStateListener.LISTEN_CALL_STATE) == 0) {
            listeners.remove(listener);
        } else if (!listeners.contains(listener)) {
            listeners.add(listener);
            handler.obtainMessage(1, listener).sendToTarget();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
            return;
        }
        String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
        for (int slot = 0; slot < callStates.length; slot++) {
            int state;
            try {
                state = cards.get(slot).getCallState();
            } catch (Exception e) {
                continue;
            }
            if (state != callStates[slot]) {
                callStates[slot] = state;
                for (DualPhoneStateListener listener : new ArrayList<DualPhoneStateListener>(listeners)) {
                    listener.onCallStateChanged(state, number, slot);
                }
            }
        }
    }
}
