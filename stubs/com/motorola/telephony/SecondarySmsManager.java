/*
 * Stand-in for the second radio's SMS manager on "phone2" phones. It hands each send on to the
 * platform SmsManager of the subscription in SIM slot 1.
 */
package com.motorola.telephony;

import android.app.ActivityThread;
import android.app.PendingIntent;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import java.util.ArrayList;

public class SecondarySmsManager {

    private final SmsManager smsManager;

    private SecondarySmsManager(SmsManager smsManager) {
        this.smsManager = smsManager;
    }

    public static SecondarySmsManager getDefault() {
        SubscriptionInfo info = SubscriptionManager.from(ActivityThread.currentApplication())
                .getActiveSubscriptionInfoForSimSlotIndex(1);
        int subId = info == null ? SubscriptionManager.INVALID_SUBSCRIPTION_ID : info.getSubscriptionId();
        return new SecondarySmsManager(SmsManager.getSmsManagerForSubscriptionId(subId));
    }

    public void sendTextMessage(String destinationAddress, String scAddress, String text,
            PendingIntent sentIntent, PendingIntent deliveryIntent) {
        smsManager.sendTextMessage(destinationAddress, scAddress, text, sentIntent, deliveryIntent);
    }

    public void sendMultipartTextMessage(String destinationAddress, String scAddress, ArrayList<String> parts,
            ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveryIntents) {
        smsManager.sendMultipartTextMessage(destinationAddress, scAddress, parts, sentIntents, deliveryIntents);
    }
}
