/*
 * Serves one SIM slot through the platform's default phone services: a TelephonyManager for state
 * and identity, the default SmsManager for sending, and an ITelephony binder for call control.
 * Most getters fetch the TelephonyManager again from manager.context when the field is null, so
 * the manager's context must be set before a card is built. getPhoneType drives the CDMA/GSM
 * choices in phoneCall and getSmsMessage. SecondarySimPhoneCard overrides it and the
 * service-backed methods while inheriting the rest.
 */
package com.qihoo360.mobilesafe.dualphonesdk;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.telephony.PhoneStateListener;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ITelephony;
import com.android.internal.telephony.SmsMessageBase;
import com.android.internal.telephony.cdma.SmsMessage;
import com.qihoo360.mobilesafe.dual.base.BaseDualPhone;

import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class SimPhoneCard extends BaseDualPhone {
    protected TelephonyManager telephonyManager;
    protected SmsManager smsManager;
    protected ITelephony telephonyService;
    /**
     * Gives the lazy service lookups access to the manager's application context.
     */
    DualPhoneCardManager manager;

    /**
     * SimPhoneCard 使用系统默认的TELEPHONY_SERVICE 的卡
     * 
     * @param index 卡槽位置
     * @param manager 双卡管理类
     */
    public SimPhoneCard(int index, DualPhoneCardManager manager) {
        // The slot id, 0 or 1, as chosen by DualPhoneCardManager.initPhoneCards.
        this.index = index;
        this.manager = manager;
        telephonyService = ITelephony.Stub.asInterface(ServiceManager.checkService(Context.TELEPHONY_SERVICE));
        smsManager = SmsManager.getDefault();
        telephonyManager = (TelephonyManager) manager.context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public int getPhoneType() {
        if (null == telephonyManager) {
            telephonyManager = (TelephonyManager) manager.context.getSystemService(Context.TELEPHONY_SERVICE);
        }
        return telephonyManager.getPhoneType();
    }

    @Override
    public boolean isAvailable() {
        if (null == telephonyManager) {
            telephonyManager = (TelephonyManager) manager.context.getSystemService(Context.TELEPHONY_SERVICE);
        }
        // Only SIM_STATE_READY counts; absent, PIN-locked and unknown states all give false.
        return (null != telephonyManager) ? (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY)
                : false;
    }

    public ITelephony getTelephonyService() {
        // Looks the service up again on each call instead of returning the telephonyService field.
        return ITelephony.Stub.asInterface(ServiceManager.checkService(Context.TELEPHONY_SERVICE));
    }

    public String getIMEI() {
        if (null == telephonyManager) {
            telephonyManager = (TelephonyManager) manager.context.getSystemService(Context.TELEPHONY_SERVICE);
        }
        return telephonyManager.getDeviceId();
    }

    @Override
    public String getIMSI() {
        if (null == telephonyManager) {
            telephonyManager = (TelephonyManager) manager.context.getSystemService(Context.TELEPHONY_SERVICE);
        }
        return telephonyManager.getSubscriberId();
    }

    public String getSimSerialNumber() {
        if (null == telephonyManager) {
            telephonyManager = (TelephonyManager) manager.context.getSystemService(Context.TELEPHONY_SERVICE);
        }
        return telephonyManager.getSimSerialNumber();
    }

    public void endCall() throws RemoteException {
        if (null == telephonyService) {
            telephonyService = ITelephony.Stub.asInterface(ServiceManager.checkService(Context.TELEPHONY_SERVICE));
        }
        telephonyService.endCall();
    }

    /**
     * Same binder call as endCall, but it passes the boolean result on.
     */
    public boolean hangUpCall() throws RemoteException {
        if (null == telephonyService) {
            telephonyService = ITelephony.Stub.asInterface(ServiceManager.checkService(Context.TELEPHONY_SERVICE));
        }
        return telephonyService.endCall();
    }

    public boolean isRinging() throws RemoteException {
        if (null == telephonyService) {
            telephonyService = ITelephony.Stub.asInterface(ServiceManager.checkService(Context.TELEPHONY_SERVICE));
        }
        return telephonyService.isRinging();
    }

    public void dailPhone(Context context, String phoneNum) {
        // ACTION_DIAL only opens the dialer with the number filled in; a failure to start it is
        // printed and swallowed.
        Uri uri = Uri.parse("tel:" + phoneNum);
        Intent intent = new Intent(Intent.ACTION_DIAL, uri);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean phoneCall(Context context, String phoneNum) {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.CALL");
        intent.setData(Uri.parse("tel:" + phoneNum));
        // NEW_TASK lets the call start from a non-activity context such as a service.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The "phone" extra names this card's type; DualPhoneCardManager.getSimIdFromIntent maps
        // "GSM" to slot 1 and anything else to slot 0.
        if (getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
            intent.putExtra("phone", "CDMA");
        } else {
            intent.putExtra("phone", "GSM");
        }
        try {
            context.startActivity(intent);
            // True means only that the activity was started, not that the call connected.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public void silenceRinger() throws RemoteException {
        if (null == telephonyService)
            telephonyService = ITelephony.Stub.asInterface(ServiceManager.checkService(Context.TELEPHONY_SERVICE));
        telephonyService.silenceRinger();
    }

    public void answerRingingCall() throws RemoteException {
        if (null == telephonyService) {
            telephonyService = ITelephony.Stub.asInterface(ServiceManager.checkService(Context.TELEPHONY_SERVICE));
        }
        telephonyService.answerRingingCall();
    }

    public boolean sendTextMessage(String destinationAddress, String scAddress, String text, PendingIntent sentIntent,
            PendingIntent deliveryIntent) {
        try {
            // Any exception from the send, such as one for an empty address or text, becomes
            // false.
            smsManager.sendTextMessage(destinationAddress, scAddress, text, sentIntent, deliveryIntent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean sendMultipartTextMessage(String destAddress, String scAddress, ArrayList<String> texts,
            ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveryIntents) {
        try {
            // Same false-on-exception rule for the multipart send.
            smsManager.sendMultipartTextMessage(destAddress, scAddress, texts, sentIntents, deliveryIntents);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public SmsMessageBase[] getSmsMessage(Object[] pdus) {
        SmsMessageBase[] msgs = null;
        // The parser follows getPhoneType, so a subclass that reports another type switches
        // parsers, and each pdus entry must be a byte array. Example: a card reporting CDMA
        // returns an array of CDMA SmsMessage objects, one per PDU.
        if (getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
            msgs = new SmsMessage[pdus.length];
            for (int i = 0; i < pdus.length; i++) {
                msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
            }
        } else {
            msgs = new com.android.internal.telephony.gsm.SmsMessage[pdus.length];
            for (int i = 0; i < pdus.length; i++) {
                msgs[i] = com.android.internal.telephony.gsm.SmsMessage.createFromPdu((byte[]) pdus[i]);
            }
        }
        return msgs;
    }

    public boolean hasIccCard() {
        int state = getCardState();
        // Wider than isAvailable: any state except ABSENT and UNKNOWN, such as a PIN-locked SIM,
        // counts as present.
        return !(state == TelephonyManager.SIM_STATE_ABSENT || state == TelephonyManager.SIM_STATE_UNKNOWN);
    }

    @Override
    public int getCardState() {
        if (null == telephonyManager) {
            telephonyManager = (TelephonyManager) manager.context.getSystemService(Context.TELEPHONY_SERVICE);
        }
        return telephonyManager.getSimState();
    }

    @Override
    public String getCardOperator() {
        return telephonyManager.getSimOperator();
    }

    @Override
    public int getCallState() throws RemoteException {
        if (null == telephonyManager) {
            telephonyManager = (TelephonyManager) manager.context.getSystemService(Context.TELEPHONY_SERVICE);
        }
        return telephonyManager.getCallState();
    }

    @Override
    public void listen(PhoneStateListener listener, int flag) {
        if (null == telephonyManager) {
            telephonyManager = (TelephonyManager) manager.context.getSystemService(Context.TELEPHONY_SERVICE);
        }
        // The listener here is one of the slot wrappers from DualPhoneCardManager.listen; a
        // LISTEN_NONE flag stops updates to it.
        telephonyManager.listen(listener, flag);

    }

    @Override
    public int getNetworkType() {
        if (null == telephonyManager) {
            telephonyManager = (TelephonyManager) manager.context.getSystemService(Context.TELEPHONY_SERVICE);
        }
        return telephonyManager.getNetworkType();
    }

    public String getNetworkCountryIso() {
        if (null == telephonyManager) {
            telephonyManager = (TelephonyManager) manager.context.getSystemService(Context.TELEPHONY_SERVICE);
        }
        return telephonyManager.getNetworkCountryIso();
    }

    public String getSimCountryIso() {
        if (null == telephonyManager) {
            telephonyManager = (TelephonyManager) manager.context.getSystemService(Context.TELEPHONY_SERVICE);
        }
        return telephonyManager.getSimCountryIso();
    }

    @Override
    public int getDataState() {
        if (null == telephonyManager) {
            telephonyManager = (TelephonyManager) manager.context.getSystemService(Context.TELEPHONY_SERVICE);
        }
        return telephonyManager.getDataState();
    }
}
