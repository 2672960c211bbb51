/*
 * Stand-in for the TelephonyManager of HTC's dual-SIM phones: declares the three methods that
 * HtcDualSimDetector looks up, answering from the platform's own slot count, phone type and
 * device ids.
 */
package com.htc.telephony;

import android.content.Context;
import android.telephony.TelephonyManager;

public class HtcTelephonyManager extends TelephonyManager {

    public HtcTelephonyManager(Context context) {
        super(context);
    }

    public boolean dualPhoneEnable() {
        return getPhoneCount() > 1;
    }

    public boolean dualGSMPhoneEnable() {
        return dualPhoneEnable() && getPhoneType() == PHONE_TYPE_GSM;
    }

    public String getDeviceIdExt(int slot) {
        return getDeviceId(slot);
    }
}
