/*
 * Tests DualPhoneCardManager on a phone where a SecondaryTelephonyManager is registered as
 * "phone2". setUp clears the static card list and net card, gives the second radio CDMA type and
 * an active subscription with id 12 at SIM slot index 1, sets both SIM states, then calls
 * DualMainEntry.init so the manager and its cards are built from that state. Position 0 of the
 * card list is the CDMA card on the second radio and position 1 the GSM card on the default radio.
 * Each test then changes shadow values and checks what the cards and the manager report.
 */
package com.qihoo360.mobilesafe.dualphonesdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.MatrixCursor;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.cdma.sms.BearerData;
import com.android.internal.telephony.cdma.sms.UserData;
import com.motorola.telephony.SecondaryTelephonyManager;
import com.qihoo360.mobilesafe.dual.DualMainEntry;
import com.qihoo360.mobilesafe.dual.base.BaseDualPhone;
import com.qihoo360.mobilesafe.dual.base.BaseDualTelephony.SysIdType;
import com.qihoo360.mobilesafe.dual.base.DualPhoneStateListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The "phone2" phone: the default radio is GSM (slot 1), the second radio CDMA (slot 0).
 */
@RunWith(RobolectricTestRunner.class)
public class DualPhoneCardManagerTest {

    private Application app;
    private TelephonyManager primary;
    private SecondaryTelephonyManager secondary;
    private DualPhoneCardManager manager;
    /**
     * Both cards come from DualMainEntry.getPhoneCard after init and are cast to SimPhoneCard,
     * which reaches methods such as getIMEI, sendTextMessage and phoneCall that BaseDualPhone does
     * not declare.
     */
    private SimPhoneCard cdmaCard;
    private SimPhoneCard gsmCard;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().targetSdkVersion = 22;
        // The card list and the net card are static and outlive each test, so both are reset
        // before init; otherwise cards or a net card left by an earlier test would be read here.
        DualPhoneCardManager.phoneCardsList.clear();
        DualPhoneCardManager.nowNetWorkCard = -1;
        primary = app.getSystemService(TelephonyManager.class);
        secondary = new SecondaryTelephonyManager(app);
        ((ShadowContextImpl) Shadow.extract(app.getBaseContext())).setSystemService("phone2", secondary);
        // Subscription id 12 is the one the SMS test later uses to find the CDMA card's
        // SmsManager. Its SIM slot index is 1, the same index at which the second radio's SIM
        // state is set, although the library lists that card at position 0.
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(12).setSimSlotIndex(1).buildSubscriptionInfo());
        // The default radio's SIM is READY at index 0 and the second radio's is PIN_REQUIRED at
        // index 1, so in most tests only the GSM card is available.
        shadowOf(primary).setSimState(0, TelephonyManager.SIM_STATE_READY);
        shadowOf(secondary).setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        shadowOf(secondary).setSimState(1, TelephonyManager.SIM_STATE_PIN_REQUIRED);
        // init runs last, after "phone2", the subscription and the SIM states are in place.
        DualMainEntry.init(app);
        manager = (DualPhoneCardManager) DualMainEntry.getDualTelephony();
        cdmaCard = (SimPhoneCard) DualMainEntry.getPhoneCard(app, 0);
        gsmCard = (SimPhoneCard) DualMainEntry.getPhoneCard(app, 1);
    }

    @Test
    public void cardsAnswerFromTheirOwnRadio() throws Exception {
        shadowOf(primary).setSubscriberId("460021");
        shadowOf(primary).setDeviceId("imei-gsm");
        shadowOf(primary).setSimSerialNumber("serial-gsm");
        shadowOf(primary).setSimOperator("46002");
        shadowOf(primary).setNetworkType(TelephonyManager.NETWORK_TYPE_EDGE);
        shadowOf(primary).setDataState(TelephonyManager.DATA_CONNECTED);
        shadowOf(primary).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(primary).setNetworkCountryIso("cn");
        shadowOf(primary).setSimCountryIso("cn");
        shadowOf(secondary).setSubscriberId("460031");
        shadowOf(secondary).setDeviceId("meid-cdma");
        shadowOf(secondary).setSimSerialNumber("serial-cdma");
        shadowOf(secondary).setSimOperator("46003");
        shadowOf(secondary).setNetworkType(TelephonyManager.NETWORK_TYPE_EVDO_A);
        shadowOf(secondary).setNetworkCountryIso("hk");

        // Each card reports only its own radio's values; for example, the GSM card's country iso
        // is "cn" and the CDMA card's network iso is "hk".
        assertEquals(Arrays.asList("460021", "imei-gsm", "serial-gsm", "46002", "cn", "cn"),
                Arrays.asList(gsmCard.getIMSI(), gsmCard.getIMEI(), gsmCard.getSimSerialNumber(),
                        gsmCard.getCardOperator(), gsmCard.getNetworkCountryIso(), gsmCard.getSimCountryIso()));
        assertEquals(Arrays.asList("460031", "meid-cdma", "serial-cdma", "46003", "hk"),
                Arrays.asList(cdmaCard.getIMSI(), cdmaCard.getIMEI(), cdmaCard.getSimSerialNumber(),
                        cdmaCard.getCardOperator(), cdmaCard.getNetworkCountryIso()));
        assertEquals(Arrays.asList(TelephonyManager.PHONE_TYPE_GSM, TelephonyManager.SIM_STATE_READY,
                TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.DATA_CONNECTED, TelephonyManager.CALL_STATE_RINGING),
                Arrays.asList(gsmCard.getPhoneType(), gsmCard.getCardState(), gsmCard.getNetworkType(),
                        gsmCard.getDataState(), gsmCard.getCallState()));
        // The second radio's data state and call state were never set, so the CDMA card reports
        // the defaults DATA_DISCONNECTED and CALL_STATE_IDLE.
        assertEquals(Arrays.asList(TelephonyManager.PHONE_TYPE_CDMA, TelephonyManager.SIM_STATE_PIN_REQUIRED,
                TelephonyManager.NETWORK_TYPE_EVDO_A, TelephonyManager.DATA_DISCONNECTED, TelephonyManager.CALL_STATE_IDLE),
                Arrays.asList(cdmaCard.getPhoneType(), cdmaCard.getCardState(), cdmaCard.getNetworkType(),
                        cdmaCard.getDataState(), cdmaCard.getCallState()));
        // A PIN-locked SIM is present but not available.
        assertTrue(gsmCard.isAvailable() && gsmCard.hasIccCard());
        assertTrue(!cdmaCard.isAvailable() && cdmaCard.hasIccCard());
        // Once the second radio's SIM at index 1 is ABSENT, the CDMA card no longer counts as
        // having a card.
        shadowOf(secondary).setSimState(1, TelephonyManager.SIM_STATE_ABSENT);
        assertFalse(cdmaCard.hasIccCard());
    }

    @Test
    public void radiosOfOneTypeStillGetTwoCards() throws Exception {
        // The card list is cleared again because the constructor below fills the same static list;
        // the size of 2 is checked against that list after the build.
        DualPhoneCardManager.phoneCardsList.clear();
        shadowOf(secondary).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        // Built on its own thread, so a manager that never finishes fails the test, not hangs it.
        Thread start = new Thread(() -> new DualPhoneCardManager(app));
        start.setDaemon(true);
        start.start();
        // join waits at most 5 seconds, so the asserts below always run and read whatever the list
        // holds by then.
        start.join(5000);
        List<BaseDualPhone> cards = DualPhoneCardManager.phoneCardsList;
        assertEquals(2, cards.size());
        // Even with both radios GSM, position 0 is still the second radio's card.
        assertTrue(cards.get(0) instanceof SecondarySimPhoneCard);
    }

    @Test
    public void netCardFollowsDataThenTheOnlyReadySim() {
        // With both radios connected, the second radio's card, slot 0, is the net card; once it
        // disconnects, slot 1 takes over.
        shadowOf(secondary).setDataState(TelephonyManager.DATA_CONNECTED);
        shadowOf(primary).setDataState(TelephonyManager.DATA_CONNECTED);
        assertEquals(0, manager.getCurrentNetCard(app));
        shadowOf(secondary).setDataState(TelephonyManager.DATA_DISCONNECTED);
        assertEquals(1, manager.getCurrentNetCard(app));
        shadowOf(primary).setDataState(TelephonyManager.DATA_DISCONNECTED);
        // With no data on either radio, this variant answers -1, while getCurrentNetCardWithUnknow
        // picks slot 1, the only READY SIM, because the CDMA SIM is PIN-locked.
        assertEquals(-1, manager.getCurrentNetCardWithUnknowMotoxt800State(app));
        // No data: the one READY SIM decides.
        assertEquals(1, DualPhoneCardManager.getCurrentNetCardWithUnknow(app));
        // Both SIMs are made READY, so the last checks cannot fall back on a single ready SIM.
        shadowOf(secondary).setSimState(1, TelephonyManager.SIM_STATE_READY);
        shadowOf(primary).setSimState(0, TelephonyManager.SIM_STATE_READY);
        shadowOf(secondary).setDataState(TelephonyManager.DATA_CONNECTED);
        assertEquals(0, manager.getCurrentNetCard(app));
        // Both SIMs ready and no data: unknown, so the last card found answers.
        shadowOf(secondary).setDataState(TelephonyManager.DATA_DISCONNECTED);
        assertEquals(-1, DualPhoneCardManager.getCurrentNetCardWithUnknow(app));
        assertEquals(0, manager.getCurrentNetCard(app));
    }

    @Test
    public void mobileDataSavesTheInterfaceAndFallsBackToAnAvailableCard() {
        // The platform setting starts as "cdma", so turning data off saves "cdma" in the host
        // store under "save_interface" and leaves getCurrentMobileState at 0.
        Settings.System.putString(app.getContentResolver(), "default_data_network", "cdma");
        assertTrue(manager.setMobileDataState(app, false, false));
        assertEquals(0, manager.getCurrentMobileState(app));
        assertEquals("cdma", DualMainEntry.getHostAppUtils().getString(app, "save_interface", null));
        // Saved "cdma" but slot 0's SIM is locked: "gsm" is switched on.
        assertTrue(manager.setMobileDataState(app, true, false));
        // With data on, getCurrentMobileState reads 1, and the setting names the card that was
        // switched on.
        assertEquals(1, manager.getCurrentMobileState(app));
        assertEquals("gsm", Settings.System.getString(app.getContentResolver(), "default_data_network"));
        // Turning off again saves the network that was on.
        manager.setMobileDataState(app, false, false);
        assertEquals("gsm", DualMainEntry.getHostAppUtils().getString(app, "save_interface", null));
        // Neither card available: "cdma" is written anyway.
        shadowOf(primary).setSimState(0, TelephonyManager.SIM_STATE_ABSENT);
        assertTrue(manager.setMobileDataState(app, true, false));
        assertEquals("cdma", Settings.System.getString(app.getContentResolver(), "default_data_network"));
    }

    @Test
    public void smsGoesOutThroughEachCardsRadioAndPdusParseByPhoneType() throws Exception {
        // The GSM card sends through the default SmsManager, and the CDMA card sends through the
        // SmsManager for subscription 12 set up in setUp.
        assertTrue(gsmCard.sendTextMessage("10086", null, "hello", null, null));
        assertEquals("hello", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        ArrayList<String> parts = new ArrayList<String>(Arrays.asList("a", "b"));
        assertTrue(cdmaCard.sendMultipartTextMessage("10000", null, parts, null, null));
        assertEquals(parts, shadowOf(SmsManager.getSmsManagerForSubscriptionId(12))
                .getLastSentMultipartTextMessageParams().getParts());
        // An empty destination or an empty body makes the send return false.
        assertFalse(gsmCard.sendTextMessage("", null, "hello", null, null));
        assertFalse(cdmaCard.sendTextMessage("10000", null, "", null, null));

        // The test expects this GSM PDU to parse to the body "How are you?" on the GSM card. The
        // CDMA card parses the PDU built by cdmaPdu back to its text.
        byte[] gsmPdu = hex("07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07");
        assertEquals("How are you?", gsmCard.getSmsMessage(new Object[] {gsmPdu})[0].getMessageBody());
        assertEquals("hi cdma", cdmaCard.getSmsMessage(new Object[] {cdmaPdu("hi cdma")})[0].getMessageBody());
    }

    @Test
    public void callsCarryTheCardTypeThatMapsBackToTheSlot() {
        // Each call starts an activity with a tel: intent; getSimIdFromIntent reads that intent
        // back to the slot of the card that dialed: 0 for CDMA, 1 for GSM.
        assertTrue(cdmaCard.phoneCall(app, "10000"));
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals("tel:10000", call.getDataString());
        assertEquals(0, manager.getSimIdFromIntent(SysIdType.CALL, call));
        assertTrue(gsmCard.phoneCall(app, "10086"));
        assertEquals(1, manager.getSimIdFromIntent(SysIdType.CALL, shadowOf(app).getNextStartedActivity()));
        // dailPhone needs an Activity and starts an ACTION_DIAL intent from it.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        gsmCard.dailPhone(activity, "10010");
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
        assertNotNull(manager.getDefaultTelephonyService());
    }

    @Test
    public void listenersHearBothRadiosWithTheirSlotUntilListenNone() {
        final List<String> heard = new ArrayList<String>();
        DualPhoneStateListener listener = DualTelephonyImplTest.recorder(heard);
        // The same listener is registered twice, but the manager keeps it only once.
        manager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
        manager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
        assertEquals(Arrays.asList(listener), manager.getAllPhoneStateListeners());
        // heard is cleared so that only the two rings below are counted, and nothing reported when
        // the listener was registered.
        heard.clear();
        shadowOf(secondary).setCallState(TelephonyManager.CALL_STATE_RINGING, "139");
        shadowOf(primary).setCallState(TelephonyManager.CALL_STATE_RINGING, "138");
        // Each entry holds a slot, a state and a number; the second radio reports as slot 0 and
        // the default radio as slot 1.
        assertEquals(Arrays.asList("0:1:139", "1:1:138"), heard);

        // LISTEN_NONE unregisters the listener from both radios: the idle changes that follow add
        // nothing, and the list empties.
        manager.listen(listener, PhoneStateListener.LISTEN_NONE);
        shadowOf(secondary).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
        shadowOf(primary).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
        assertEquals(2, heard.size());
        assertTrue(manager.getAllPhoneStateListeners().isEmpty());
    }

    @Test
    public void mmsAsksForTheCardsFeatureAndConnectActionNamesTheCard() {
        DualTelephonyImplTest.connectivityLog();
        // Slot 0 asks for the enableMMS-CDMA feature and slot 1 for enableMMS-GSM; the test checks
        // the connectivity log's last two lines.
        manager.beginMMSConnectivity(app, 0);
        manager.endMMSConnectivity(app, 1);
        assertTrue(DualTelephonyImplTest.connectivityLog().endsWith("startUsingNetworkFeature for 0, enableMMS-CDMA\n"
                + "Can't satisfy stopUsingNetworkFeature for 0, enableMMS-GSM\n"));
        // An "extraInfo" extra of "#777:CDMA" maps to card 0; an intent without it maps to card 1.
        Intent cdma = new Intent().putExtra("extraInfo", "#777:CDMA");
        assertEquals(0, manager.getConnectActionCardId(cdma));
        assertEquals(1, manager.getConnectActionCardId(new Intent()));
    }

    @Test
    public void simIdIsStoredAndReadBack() {
        // For SMS, the projection gains a "mode" column after the caller's columns.
        String[] projection = manager.addSimIdColumnToProjection(SysIdType.SMS, new String[] {"_id"});
        assertArrayEquals(new String[] {"_id", "mode"}, projection);
        ContentValues values = new ContentValues();
        // CALL writes the SIM id to the "network" column and SMS writes it to "mode"; a cursor
        // built from those values reads back slot 1 for both.
        manager.setSimId(SysIdType.CALL, values, 1);
        manager.setSimId(SysIdType.SMS, values, 1);
        MatrixCursor row = new MatrixCursor(new String[] {"network", "mode"});
        row.addRow(new Object[] {values.getAsInteger("network"), values.getAsString("mode")});
        row.moveToFirst();
        assertEquals(1, manager.getSimId(SysIdType.CALL, row));
        assertEquals(1, manager.getSimId(SysIdType.SMS, row));
        // For MMS, slot 0 is written as the string "CDMA" in "mode", and a "from" extra of "CDMA"
        // maps back to slot 0.
        manager.setSimId(SysIdType.MMS, values, 0);
        assertEquals("CDMA", values.getAsString("mode"));
        assertEquals(0, manager.getSimIdFromIntent(SysIdType.SMS, new Intent().putExtra("from", "CDMA")));
    }

    /** A CDMA deliver PDU in the layout the platform's CDMA parser reads. */
    private static byte[] cdmaPdu(String body) throws Exception {
        // The bearer holds the body as 7-bit ASCII user data in a deliver message.
        // BearerData.encode turns it into bytes, which are written after the envelope fields
        // below.
        BearerData bearer = new BearerData();
        bearer.messageType = BearerData.MESSAGE_TYPE_DELIVER;
        bearer.userData = new UserData();
        bearer.userData.msgEncoding = UserData.ENCODING_7BIT_ASCII;
        bearer.userData.msgEncodingSet = true;
        bearer.userData.payloadStr = body;
        byte[] encoded = BearerData.encode(bearer);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0); // message type
        out.writeInt(4098); // text teleservice
        out.writeInt(0); // service category
        out.write(new byte[] {0, 0, 0, 0, 2, 1, 10}); // DTMF address "10"
        out.writeInt(0); // bearer reply
        out.write(new byte[] {0, 0, 0});
        // The encoded bearer's length is written before it, so the reader knows how many bytes
        // follow.
        out.writeInt(encoded.length);
        out.write(encoded);
        return bytes.toByteArray();
    }

    /**
     * Turns each pair of hex digits into one byte; "F0" becomes (byte) 240, which is -16. An odd
     * final character is dropped because the length is halved, and a non-hex pair throws
     * NumberFormatException.
     */
    private static byte[] hex(String s) {
        byte[] bytes = new byte[s.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
