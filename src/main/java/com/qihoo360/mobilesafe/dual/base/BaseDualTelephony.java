/*
 * Common type of the two dual-SIM telephonies: the card list, the net card and call-state
 * listening, plus the kinds of provider row and intent that carry a SIM id.
 */
package com.qihoo360.mobilesafe.dual.base;

import android.content.Context;

import java.util.ArrayList;

public abstract class BaseDualTelephony {

    /**
     * Kind of row or intent a SIM id is read from or written to.
     */
    public enum SysIdType {
        CALL, SMS, MMS
    }

    public abstract ArrayList<BaseDualPhone> getPhoneCardsList();

    public abstract int getCurrentNetCard(Context context);

    public abstract void listen(DualPhoneStateListener listener, int events);

    public abstract ArrayList<DualPhoneStateListener> getAllPhoneStateListeners();

    /**
     * Keeps slot ids 0 and 1; any other value becomes slot 0.
     */
    protected int checkSimId(int simId) {
        return (simId == 0 || simId == 1) ? simId : 0;
    }
}
