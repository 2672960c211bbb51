/*
 * Stand-in for the second radio's TelephonyManager that dual-radio phones register as "phone2".
 * It is a TelephonyManager subclass, so the platform (or Robolectric's telephony shadow) holds the
 * second radio's state; only the SIM state is its own, the one of SIM slot 1.
 */
package com.motorola.telephony;

import android.content.Context;
import android.telephony.TelephonyManager;

public class SecondaryTelephonyManager extends TelephonyManager {

    public SecondaryTelephonyManager(Context context) {
        super(context);
    }

    @Override
    public int getSimState() {
        return getSimState(1);
    }
}
