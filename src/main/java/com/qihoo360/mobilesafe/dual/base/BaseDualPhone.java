/*
 * One SIM slot as the dual-SIM telephonies hand it out: index is its slot id, and the abstract
 * methods are the per-slot facts and registration that the telephonies read through this type.
 */
package com.qihoo360.mobilesafe.dual.base;

import android.os.RemoteException;
import android.telephony.PhoneStateListener;

public abstract class BaseDualPhone {

    /**
     * Slot id, 0 or 1, set by each card's constructor.
     */
    protected int index;

    public abstract boolean isAvailable();

    public abstract String getIMSI();

    public abstract int getCardState();

    public abstract String getCardOperator();

    public abstract int getCallState() throws RemoteException;

    public abstract void listen(PhoneStateListener listener, int flag);

    public abstract int getNetworkType();

    public abstract int getDataState();
}
