/*
 * Compile-time stand-in for the phone service's old binder interface, with the call-control
 * methods that current platforms no longer have. The build drops its classes after compiling, so
 * at run time the platform's own ITelephony is used, and call control is not run there.
 */
package com.android.internal.telephony;

import android.os.IBinder;
import android.os.RemoteException;

public interface ITelephony {

    boolean endCall() throws RemoteException;

    boolean isRinging() throws RemoteException;

    void silenceRinger() throws RemoteException;

    void answerRingingCall() throws RemoteException;

    abstract class Stub {
        public static ITelephony asInterface(IBinder binder) {
            throw new UnsupportedOperationException("compile-time stand-in");
        }
    }
}
