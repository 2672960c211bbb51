/*
 * Serves the second SIM slot through services registered as "phone2": a SecondaryTelephonyManager
 * for state and identity, SecondarySmsManager for sending, and an ITelephony binder for call
 * control. It keeps SimPhoneCard's shape and fetches each service again when its field is null.
 * Its phone type is never read from the second radio. Instead it is inferred as the opposite of
 * the default radio's type, which decides this card's slot in DualPhoneCardManager and the
 * CDMA/GSM choice in phoneCall and getSmsMessage. Listening requires the slot wrapper made by
 * DualPhoneCardManager.listen.
 */
package com.qihoo360.mobilesafe.dualphonesdk;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ITelephony;
import com.android.internal.telephony.SmsMessageBase;
import com.android.internal.telephony.cdma.SmsMessage;

import java.util.ArrayList;

public class SecondarySimPhoneCard extends SimPhoneCard {

    /**
     * These are kept apart from the inherited fields. The inherited default-service fields are
     * still set by the super constructor, but in this class only getPhoneType reads them.
     */
    private com.motorola.telephony.SecondaryTelephonyManager secondaryTelephonyManager;
    private com.motorola.telephony.SecondarySmsManager secondarySmsManager;
    private ITelephony secondaryTelephonyService;

    public SecondarySimPhoneCard(int index, DualPhoneCardManager manager) {
        // The super constructor runs first and sets up the default services and index; the lines
        // below add the "phone2" counterparts.
        super(index, manager);
        secondaryTelephonyManager = (com.motorola.telephony.SecondaryTelephonyManager) manager.context
                .getSystemService("phone2");
        secondarySmsManager = com.motorola.telephony.SecondarySmsManager.getDefault();
        secondaryTelephonyService = ITelephony.Stub.asInterface(ServiceManager
                .getService("phone2"));
    }

    @Override
    public int getPhoneType() {
        if (null == telephonyManager) {
            telephonyManager = (TelephonyManager) manager.context.getSystemService(Context.TELEPHONY_SERVICE);
        }
        // Inferred from the default radio: GSM there gives CDMA here, and any other value gives
        // GSM. Example: if the default radio is CDMA, this card reports GSM, so initPhoneCards
        // puts it in slot 1 and phoneCall tags its intent "GSM".
        if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
            return TelephonyManager.PHONE_TYPE_CDMA;
        } else {
            return TelephonyManager.PHONE_TYPE_GSM;
        }

    }

    @Override
    public boolean isAvailable() {
        if (null == secondaryTelephonyManager) {
            secondaryTelephonyManager = (com.motorola.telephony.SecondaryTelephonyManager) manager.context
                    .getSystemService("phone2");
        }
        // Only SIM_STATE_READY on the second radio counts as available.
        return (null != secondaryTelephonyManager) ? (secondaryTelephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY)
                : false;
    }

    @Override
    public void listen(PhoneStateListener listener, int flag) {
        if (null == secondaryTelephonyManager) {
            secondaryTelephonyManager = (com.motorola.telephony.SecondaryTelephonyManager) manager.context
                    .getSystemService("phone2");
        }
        // The cast requires the SlotStateListener wrapper from DualPhoneCardManager.listen. The
        // second radio is registered with the object that getSecondaryListener returns, not with
        // the wrapper itself.
        secondaryTelephonyManager.listen(((SlotStateListener) listener).getSecondaryListener(), flag);
    }

    @Override
    public ITelephony getTelephonyService() {
        // A fresh "phone2" lookup on each call, independent of secondaryTelephonyService.
        return ITelephony.Stub.asInterface(ServiceManager
                .getService("phone2"));
    }

    @Override
    public String getIMEI() {
        if (null == secondaryTelephonyManager) {
            secondaryTelephonyManager = (com.motorola.telephony.SecondaryTelephonyManager) manager.context
                    .getSystemService("phone2");
        }
        // Identity values come from the second radio's manager, not from the inherited default
        // one.
        return secondaryTelephonyManager.getDeviceId();
    }

    @Override
	public String getIMSI() {
        if (null == secondaryTelephonyManager) {
            secondaryTelephonyManager = (com.motorola.telephony.SecondaryTelephonyManager) manager.context
                    .getSystemService("phone2");
        }
        return secondaryTelephonyManager.getSubscriberId();
    }

    @Override
    public String getSimSerialNumber() {
        if (null == secondaryTelephonyManager) {
            secondaryTelephonyManager = (com.motorola.telephony.SecondaryTelephonyManager) manager.context
                    .getSystemService("phone2");
        }
        return secondaryTelephonyManager.getSimSerialNumber();
    }

    @Override
    public void endCall() throws RemoteException {
        if (null == secondaryTelephonyService) {
            secondaryTelephonyService = ITelephony.Stub.asInterface(ServiceManager
                    .getService("phone2"));
        }
        secondaryTelephonyService.endCall();
    }

    @Override
    public boolean hangUpCall() throws RemoteException {
        if (null == secondaryTelephonyService) {
            secondaryTelephonyService = ITelephony.Stub.asInterface(ServiceManager
                    .getService("phone2"));
        }
        // Same binder call as endCall, passing its result on.
        return secondaryTelephonyService.endCall();
    }

    @Override
    public boolean isRinging() throws RemoteException {
        if (null == secondaryTelephonyService) {
            secondaryTelephonyService = ITelephony.Stub.asInterface(ServiceManager
                    .getService("phone2"));
        }
        return secondaryTelephonyService.isRinging();
    }

    @Override
    public boolean phoneCall(Context context, String phoneNum) {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.CALL");
        intent.setData(Uri.parse("tel:" + phoneNum));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // getPhoneType here is the inverted one above, so the "phone" extra names this card's
        // inferred type for getSimIdFromIntent.
        if (getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
            intent.putExtra("phone", "CDMA");
        } else {
            intent.putExtra("phone", "GSM");
        }
        try {
            // True means only that the call activity started.
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void silenceRinger() throws RemoteException {
        if (null == secondaryTelephonyService) {
            secondaryTelephonyService = ITelephony.Stub.asInterface(ServiceManager
                    .getService("phone2"));
        }
        secondaryTelephonyService.silenceRinger();
    }

    @Override
    public void answerRingingCall() throws RemoteException {
        if (null == secondaryTelephonyService) {
            secondaryTelephonyService = ITelephony.Stub.asInterface(ServiceManager
                    .getService("phone2"));
        }
        secondaryTelephonyService.answerRingingCall();
    }

    @Override
    public boolean sendTextMessage(String destinationAddress, String scAddress, String text, PendingIntent sentIntent,
            PendingIntent deliveryIntent) {
        try {
            // Sends through the second radio's SMS manager; any exception becomes false.
            secondarySmsManager.sendTextMessage(destinationAddress, scAddress, text, sentIntent, deliveryIntent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean sendMultipartTextMessage(String destinationAddress, String scAddress, ArrayList<String> parts,
            ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveryIntents) {
        try{
            // Same false-on-exception rule for multipart sends through the second radio.
            secondarySmsManager.sendMultipartTextMessage(destinationAddress, scAddress, parts, sentIntents, deliveryIntents);
            return true;
        }catch( Exception e ){
            return false;
        }
    }

    @Override
    public SmsMessageBase[] getSmsMessage(Object[] pdus) {
        SmsMessageBase[] msgs = null;
        // The parser choice uses the inferred type from getPhoneType, and every pdus entry must be
        // a byte array.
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

    @Override
    public boolean hasIccCard() {
        int state = getCardState();
        // Present means any second-radio state except ABSENT and UNKNOWN, which is wider than
        // isAvailable.
        return !(state == TelephonyManager.SIM_STATE_ABSENT || state == TelephonyManager.SIM_STATE_UNKNOWN);
    }

    @Override
    public int getCardState() {
        if (null == secondaryTelephonyManager) {
            secondaryTelephonyManager = (com.motorola.telephony.SecondaryTelephonyManager) manager.context
                    .getSystemService("phone2");
        }
        return secondaryTelephonyManager.getSimState();
    }

    @Override
    public String getCardOperator() {
        if (null == secondaryTelephonyManager) {
            secondaryTelephonyManager = (com.motorola.telephony.SecondaryTelephonyManager) manager.context
                    .getSystemService("phone2");
        }
        // Operator of the second SIM, read from its own manager.
        return secondaryTelephonyManager.getSimOperator();
    }

    @Override
    public int getCallState() throws RemoteException {
        if (null == secondaryTelephonyManager) {
            secondaryTelephonyManager = (com.motorola.telephony.SecondaryTelephonyManager) manager.context
                    .getSystemService("phone2");
        }
        // Call state of the second radio only; the default radio's state comes from SimPhoneCard.
        return secondaryTelephonyManager.getCallState();
    }

    @Override
    public int getNetworkType() {
        if (null == secondaryTelephonyManager) {
            secondaryTelephonyManager = (com.motorola.telephony.SecondaryTelephonyManager) manager.context
                    .getSystemService("phone2");
        }
        return secondaryTelephonyManager.getNetworkType();
    }

    @Override
    public int getDataState() {
        if (null == secondaryTelephonyManager) {
            secondaryTelephonyManager = (com.motorola.telephony.SecondaryTelephonyManager) manager.context
                    .getSystemService("phone2");
        }
        // Data state of the second radio. DualPhoneCardManager reads the same value directly from
        // its own static manager when choosing the net card.
        return secondaryTelephonyManager.getDataState();
    }

    @Override
    public String getNetworkCountryIso() {
        if (null == secondaryTelephonyManager) {
            secondaryTelephonyManager = (com.motorola.telephony.SecondaryTelephonyManager) manager.context
                    .getSystemService("phone2");
        }
        // Country of the network the second radio is registered on; getSimCountryIso below gives
        // the SIM's own country instead.
        return secondaryTelephonyManager.getNetworkCountryIso();
    }

    @Override
    public String getSimCountryIso() {
        if (null == secondaryTelephonyManager) {
            secondaryTelephonyManager = (com.motorola.telephony.SecondaryTelephonyManager) manager.context
                    .getSystemService("phone2");
        }
        return secondaryTelephonyManager.getSimCountryIso();
    }

}
