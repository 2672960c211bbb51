/*
 * Counts the phone's SIM slots, for choosing the config section when no platform or model
 * matched.
 */
package com.qihoo360.mobilesafe.dualphonesdk;

import android.content.Context;
import android.telephony.TelephonyManager;

class SlotDetector {

    /**
     * The slot count found by the last detection that chose a section.
     */
    static byte lastSlot = 0;

    private final Context context;

    SlotDetector(Context context) {
        this.context = context;
    }

    byte detectSlot() {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return (byte) manager.getPhoneCount();
    }

    /**
     * The section for a slot count: "dual" for two or more slots, "default" otherwise.
     */
    String slotName(byte slot) {
        return slot >= 2 ? "dual" : "default";
    }
}
