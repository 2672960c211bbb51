/*
 * One SIM slot of a DualTelephonyImpl, served through the platform's per-slot telephony: SIM
 * state and device id are asked of the default TelephonyManager by slot, and everything else is
 * asked of that manager narrowed to the slot's active subscription. A slot without an active
 * subscription answers as an empty slot.
 */
package com.qihoo360.mobilesafe.dualphonesdk;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.qihoo360.mobilesafe.dual.base.BaseDualPhone;

public class DualPhoneImpl extends BaseDualPhone {

    private final DualTelephonyImpl telephony;

    /**
     * @param index the radio slot, 0 or 1, this card answers for
     * @param telephony the owner, whose application context reaches the services
     */
    public DualPhoneImpl(int index, DualTelephonyImpl telephony) {
        this.index = index;
        this.telephony = telephony;
    }

    private TelephonyManager defaultManager() {
        return (TelephonyManager) telephony.context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * The default manager narrowed to the slot's active subscription, or null while the slot has
     * none.
     */
    private TelephonyManager slotManager() {
        SubscriptionManager subscriptionManager = (SubscriptionManager) telephony.context
                .getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        SubscriptionInfo info = subscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(index);
        return info == null ? null : defaultManager().createForSubscriptionId(info.getSubscriptionId());
    }

    @Override
    public int getCardState() {
        return defaultManager().getSimState(index);
    }

    @Override
    public boolean isAvailable() {
        // Only SIM_STATE_READY counts, as for the other cards.
        return getCardState() == TelephonyManager.SIM_STATE_READY;
    }

    public boolean hasIccCard() {
        int state = getCardState();
        return !(state == TelephonyManager.SIM_STATE_ABSENT || state == TelephonyManager.SIM_STATE_UNKNOWN);
    }

    public String getIMEI() {
        return defaultManager().getDeviceId(index);
    }

    public String getNetworkCountryIso() {
        TelephonyManager manager = slotManager();
        return manager == null ? "" : manager.getNetworkCountryIso();
    }

    @Override
    public String getIMSI() {
        TelephonyManager manager = slotManager();
        return manager == null ? null : manager.getSubscriberId();
    }

    public String getSimSerialNumber() {
        TelephonyManager manager = slotManager();
        return manager == null ? null : manager.getSimSerialNumber();
    }

    @Override
    public String getCardOperator() {
        TelephonyManager manager = slotManager();
        return manager == null ? null : manager.getSimOperator();
    }

    public String getSimCountryIso() {
        TelephonyManager manager = slotManager();
        return manager == null ? "" : manager.getSimCountryIso();
    }

    public int getPhoneType() {
        TelephonyManager manager = slotManager();
        return manager == null ? TelephonyManager.PHONE_TYPE_NONE : manager.getPhoneType();
    }

    @Override
    public int getCallState() {
        TelephonyManager manager = slotManager();
        return manager == null ? TelephonyManager.CALL_STATE_IDLE : manager.getCallState();
    }

    @Override
    public int getNetworkType() {
        TelephonyManager manager = slotManager();
        return manager == null ? TelephonyManager.NETWORK_TYPE_UNKNOWN : manager.getNetworkType();
    }

    @Override
    public int getDataState() {
        TelephonyManager manager = slotManager();
        return manager == null ? TelephonyManager.DATA_DISCONNECTED : manager.getDataState();
    }

    /**
     * Registers with the slot's subscription; a slot without one has nothing to listen to.
     */
    @Override
    public void listen(PhoneStateListener listener, int flag) {
        TelephonyManager manager = slotManager();
        if (manager != null) {
            manager.listen(listener, flag);
        }
    }
}
