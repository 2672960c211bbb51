/*
 * The slot listener of a DualTelephonyImpl: passes call-state changes on with the card's position
 * in the telephony's card list.
 */
package com.qihoo360.mobilesafe.dualphonesdk;

import com.qihoo360.mobilesafe.dual.base.DualPhoneStateListener;

class SlotPhoneStateListener extends SlotStateListener {

    SlotPhoneStateListener(DualTelephonyImpl telephony, DualPhoneStateListener listener, int slot) {
        super(listener, slot);
    }
}
