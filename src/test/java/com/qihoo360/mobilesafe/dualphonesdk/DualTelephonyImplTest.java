/*
 * Runs DualTelephonyImpl under Robolectric on a simulated two-slot phone and checks that each
 * answer comes from the right slot: per-card queries, the data card, mobile-data state, SMS
 * splitting, call-state listeners, MMS connectivity, and sim ids in columns and intent extras.
 * setUp resets static state and wires subscription 11 to slot 0 and 12 to slot 1, with both SIMs
 * ready. start sets the build model before DualMainEntry.init, so the model is fixed at init.
 * Several tests change shadows after start and see the change, so queries read live platform
 * state. Listener tests record into the shared heard list through recorder.
 */
package com.qihoo360.mobilesafe.dualphonesdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ISms;
import com.qihoo360.mobilesafe.dual.DualMainEntry;
import com.qihoo360.mobilesafe.dual.base.BaseDualTelephony.SysIdType;
import com.qihoo360.mobilesafe.dual.base.DualPhoneStateListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A phone without "phone2": each slot has its subscription (11 in slot 0, 12 in slot 1).
 */
@RunWith(RobolectricTestRunner.class)
public class DualTelephonyImplTest {

    private Application app;
    private TelephonyManager telephony;
    private TelephonyManager slot0;
    private TelephonyManager slot1;
    /**
     * Every recorder in a test appends here, so the order of events across slots and listeners is
     * asserted on one list.
     */
    private final List<String> heard = new ArrayList<String>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Set before any init, so the library runs as it would for an app that targets API 22.
        app.getApplicationInfo().targetSdkVersion = 22;
        // This static survives from one test to the next in the class. Resetting it to -1 gives
        // the value that getCurrentNetCard returns when no slot has data and both SIMs are ready.
        DualTelephonyImpl.nowNetWorkCard = -1;
        // Drops the cached column helper so the next init probes this test's providers and model
        // afresh. listedModelsSwapTheCardsAndUseTheSlotColumns repeats this before it restarts
        // with a second model.
        ReflectionHelpers.setStaticField(SimColumnHelper.class, "instance", null);
        telephony = app.getSystemService(TelephonyManager.class);
        slot0 = new TelephonyManager(app, 11);
        slot1 = new TelephonyManager(app, 12);
        // Registered so that asking the default manager for subscription 11 or 12 returns slot0 or
        // slot1. Per-card values are therefore set on those two managers.
        shadowOf(telephony).setTelephonyManagerForSubscriptionId(11, slot0);
        shadowOf(telephony).setTelephonyManagerForSubscriptionId(12, slot1);
        // Maps slot index to subscription id: slot 0 holds 11 and slot 1 holds 12.
        // eachCardAnswersForItsSlot later shrinks this list to test a slot that has no
        // subscription.
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(11).setSimSlotIndex(0).buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(12).setSimSlotIndex(1).buildSubscriptionInfo());
        // SIM states are kept per slot on the default manager, not on the per-subscription ones.
        shadowOf(telephony).setSimState(0, TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony).setSimState(1, TelephonyManager.SIM_STATE_READY);
    }

    private DualTelephonyImpl start(String model) {
        // Must come before init. "robolectric" is used where no listed model is wanted, while
        // SM-G7106 and GT-I8558 select model-specific handling.
        ShadowBuild.setModel(model);
        DualMainEntry.init(app);
        return (DualTelephonyImpl) DualMainEntry.getDualTelephony();
    }

    /** A listener that writes each call-state change into heard as "slot:state:number". */
    static DualPhoneStateListener recorder(final List<String> heard) {
        return new DualPhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String number, int slot) {
                // CALL_STATE_RINGING is 1, so a ringing call from 139 on slot 1 is recorded as
                // "1:1:139".
                heard.add(slot + ":" + state + ":" + number);
            }
        };
    }

    @Test
    public void eachCardAnswersForItsSlot() {
        // PIN_REQUIRED on slot 1 makes the second card report an ICC card that is present but not
        // available.
        shadowOf(telephony).setSimState(1, TelephonyManager.SIM_STATE_PIN_REQUIRED);
        // Device ids are set by slot index on the default manager. Subscriber id, operator and the
        // other values go on the per-subscription managers, so the assertions show which source
        // each getter reads.
        shadowOf(telephony).setDeviceId(0, "imei0");
        shadowOf(telephony).setDeviceId(1, "imei1");
        shadowOf(slot0).setSubscriberId("460030");
        shadowOf(slot0).setSimOperator("46003");
        shadowOf(slot0).setSimSerialNumber("serial0");
        shadowOf(slot0).setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        shadowOf(slot0).setDataState(TelephonyManager.DATA_CONNECTED);
        shadowOf(slot0).setNetworkCountryIso("cn");
        shadowOf(slot1).setSimCountryIso("hk");
        shadowOf(slot1).setSubscriberId("460021");
        shadowOf(slot1).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        shadowOf(slot1).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        start("robolectric");

        DualPhoneImpl first = (DualPhoneImpl) DualMainEntry.getPhoneCard(app, 0);
        DualPhoneImpl second = (DualPhoneImpl) DualMainEntry.getPhoneCard(app, 1);
        assertEquals(Arrays.asList("460030", "imei0", "serial0", "46003"),
                Arrays.asList(first.getIMSI(), first.getIMEI(), first.getSimSerialNumber(), first.getCardOperator()));
        assertEquals(Arrays.asList("460021", "imei1"), Arrays.asList(second.getIMSI(), second.getIMEI()));
        assertEquals(Arrays.asList(TelephonyManager.PHONE_TYPE_CDMA, TelephonyManager.DATA_CONNECTED,
                TelephonyManager.SIM_STATE_READY), Arrays.asList(first.getPhoneType(), first.getDataState(),
                first.getCardState()));
        assertEquals(Arrays.asList(TelephonyManager.NETWORK_TYPE_LTE, TelephonyManager.CALL_STATE_OFFHOOK,
                TelephonyManager.SIM_STATE_PIN_REQUIRED), Arrays.asList(second.getNetworkType(),
                second.getCallState(), second.getCardState()));
        // isAvailable holds only for the READY slot, while hasIccCard is also true for
        // PIN_REQUIRED.
        assertTrue(first.isAvailable() && first.hasIccCard());
        assertTrue(!second.isAvailable() && second.hasIccCard());
        assertEquals(Arrays.asList("cn", "hk"), Arrays.asList(first.getNetworkCountryIso(), second.getSimCountryIso()));

        // A slot without an active subscription answers as an empty one.
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(11).setSimSlotIndex(0).buildSubscriptionInfo());
        // second was obtained before subscription 12 was dropped, yet it now answers null and
        // DISCONNECTED. The card therefore resolves its subscription on each call instead of
        // keeping it.
        assertEquals(null, second.getIMSI());
        assertEquals(TelephonyManager.DATA_DISCONNECTED, second.getDataState());
    }

    @Test
    public void netCardFollowsDataThenTheOnlyReadySim() {
        DualTelephonyImpl dual = start("robolectric");
        shadowOf(slot0).setDataState(TelephonyManager.DATA_CONNECTED);
        shadowOf(slot1).setDataState(TelephonyManager.DATA_CONNECTED);
        // With data connected in both slots, slot 1 is chosen.
        assertEquals(1, dual.getCurrentNetCard(app));
        shadowOf(slot1).setDataState(TelephonyManager.DATA_DISCONNECTED);
        // Only slot 0 is connected, so slot 0 is chosen.
        assertEquals(0, dual.getCurrentNetCard(app));
        shadowOf(slot0).setDataState(TelephonyManager.DATA_DISCONNECTED);
        // No data and both SIMs ready: the field decides.
        assertEquals(-1, dual.getCurrentNetCard(app));
        shadowOf(telephony).setSimState(0, TelephonyManager.SIM_STATE_ABSENT);
        // With slot 0 absent, the only ready SIM is in slot 1, and it becomes the net card even
        // though no data is connected.
        assertEquals(1, dual.getCurrentNetCard(app));
    }

    @Test
    public void mobileDataReadsTheDataSubscriptionAndFallsBackToSettings() {
        // The default data subscription is 11, so slot 0's data-enabled flag decides the result: 1
        // when enabled and 0 when not.
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(11);
        shadowOf(slot0).setDataEnabled(true);
        DualTelephonyImpl dual = start("robolectric");
        assertEquals(1, dual.getCurrentMobileState(app));
        shadowOf(slot0).setDataEnabled(false);
        assertEquals(0, dual.getCurrentMobileState(app));

        // This platform has no setMobileDataEnabled: the settings screen is opened instead.
        assertFalse(dual.setMobileDataState(app, true, true));
        // The started intent is read from the shadow application's queue of started activities.
        assertEquals(Settings.ACTION_DATA_ROAMING_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void longSmsIsSplitByThePlatform() {
        // The proxy answers 11 for int methods, false for boolean ones and null for the rest. It
        // gives a real Binder for asBinder so it can be registered as a service.
        ISms sms = (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[] {ISms.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("asBinder")) {
                        return new Binder();
                    }
                    return method.getReturnType() == int.class ? 11 : method.getReturnType() == boolean.class ? false : null;
                });
        // Registered under "isms" so the platform SMS code finds a service when it divides the
        // message.
        ShadowServiceManager.addBinderService("isms", ISms.class, sms);
        char[] text = new char[200];
        Arrays.fill(text, 'a');
        // 200 plain characters exceed the 160 that fit in one GSM 7-bit part, so the platform
        // returns 2 parts. The cast shows the result is expected to be an ArrayList.
        assertEquals(2, ((ArrayList<?>) start("robolectric").getSmsFragmentText(new String(text))).size());
    }

    @Test
    public void telephonyServiceIsFound() {
        assertNotNull(start("robolectric").getDefaultTelephonyService());
    }

    @Test
    public void listenersHearEachSlotUntilListenNone() {
        DualTelephonyImpl dual = start("robolectric");
        DualPhoneStateListener listener = recorder(heard);
        dual.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
        heard.clear();
        // The first listen may report the current states at once, which is why the list is
        // cleared. Listening again with the same listener must add nothing, and later events must
        // still arrive only once.
        dual.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
        assertTrue(heard.isEmpty());
        shadowOf(slot1).setCallState(TelephonyManager.CALL_STATE_RINGING, "139");
        shadowOf(slot0).setCallState(TelephonyManager.CALL_STATE_RINGING, "138");
        // Events appear in the order they were fired, slot 1 first, each as slot, state and
        // number.
        assertEquals(Arrays.asList("1:1:139", "0:1:138"), heard);
        assertEquals(Arrays.asList(listener), dual.getAllPhoneStateListeners());

        // LISTEN_NONE unregisters the listener. The idle event that follows adds nothing, so the
        // list keeps its two entries, and the listener list becomes empty.
        dual.listen(listener, PhoneStateListener.LISTEN_NONE);
        shadowOf(slot1).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        assertEquals(2, heard.size());
        assertTrue(dual.getAllPhoneStateListeners().isEmpty());
    }

    @Test
    public void gtI8558HearsCallStateByBroadcastAndReplaysItToNewListeners() {
        DualTelephonyImpl dual = start("GT-I8558");
        DualPhoneStateListener listener = recorder(heard);
        dual.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
        // For this model the initial states are posted to the main looper. Idling it delivers idle
        // (0) with an empty number for both slots.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("0:0:", "1:0:"), heard);

        heard.clear();
        shadowOf(slot1).setCallState(TelephonyManager.CALL_STATE_RINGING, "139");
        // On this model a slot's own state change does not reach listeners; only the broadcast
        // does.
        assertTrue(heard.isEmpty());
        // The broadcast carries only the number. The slot and the RINGING state in the record
        // therefore match the state already set on slot 1.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "139"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("1:1:139"), heard);

        DualPhoneStateListener late = recorder(heard);
        // A newly added listener gets the current state of each slot replayed, without the number:
        // slot 0 idle and slot 1 ringing. The earlier listener hears nothing new.
        dual.listen(late, PhoneStateListener.LISTEN_CALL_STATE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("1:1:139", "0:0:", "1:1:"), heard);
        assertEquals(Arrays.asList(listener, late), dual.getAllPhoneStateListeners());
    }

    @Test
    public void mmsUsesTheSlotFeatureOnlyWithBothSimsReady() {
        DualTelephonyImpl dual = start("robolectric");
        // Clears older log entries so connectivityLog returns only messages from this test.
        ShadowLog.clear();
        dual.beginMMSConnectivity(app, 0);
        // Slot 0 never asks for the enableMMS2 feature.
        assertFalse(connectivityLog().contains("enableMMS2"));
        dual.beginMMSConnectivity(app, 1);
        dual.endMMSConnectivity(app, 1);
        // Network type 0 is ConnectivityManager.TYPE_MOBILE. With both SIMs ready, slot 1 starts
        // and then stops enableMMS2 on it, and the shadow logs both requests as unserved.
        assertTrue(connectivityLog().contains("startUsingNetworkFeature for 0, enableMMS2\n"
                + "Can't satisfy stopUsingNetworkFeature for 0, enableMMS2"));
        shadowOf(telephony).setSimState(0, TelephonyManager.SIM_STATE_ABSENT);
        // With slot 0 absent, slot 1 no longer uses its own MMS feature.
        dual.beginMMSConnectivity(app, 1);
        assertFalse(connectivityLog().contains("enableMMS2"));
        // Slot 0 is still absent here. An extraInfo of "CTWAP" maps to card 0, and an intent
        // without it maps to card 1.
        assertEquals(0, dual.getConnectActionCardId(new Intent().putExtra("extraInfo", "CTWAP")));
        assertEquals(1, dual.getConnectActionCardId(new Intent()));
    }

    @Test
    public void simIdUsesTheColumnsTheProvidersHave() {
        // Both authorities answer with the same three columns, _id, sim_slot and simnum, so the
        // helper finds its slot columns on both the SMS and call-log providers.
        Robolectric.setupContentProvider(Columns.class, "sms");
        Robolectric.setupContentProvider(Columns.class, "call_log");
        DualTelephonyImpl dual = start("robolectric");
        // For SMS the slot column is appended after the caller's columns.
        assertArrayEquals(new String[] {"_id", "sim_slot"},
                dual.addSimIdColumnToProjection(SysIdType.SMS, new String[] {"_id"}));
        ContentValues values = new ContentValues();
        dual.setSimId(SysIdType.CALL, values, 1);
        dual.setSimId(SysIdType.SMS, values, 1);
        // Slot 1 is written to simnum as 2, so that column counts slots from 1.
        assertEquals(Integer.valueOf(2), values.getAsInteger("simnum"));
        MatrixCursor row = new MatrixCursor(new String[] {"simnum", "sim_slot"});
        // The row holds whatever the two setSimId calls wrote. Each getSimId must map its own
        // column back to slot 1, for example simnum 2 becomes slot 1.
        row.addRow(new Object[] {values.get("simnum"), values.get("sim_slot")});
        row.moveToFirst();
        assertEquals(1, dual.getSimId(SysIdType.CALL, row));
        assertEquals(1, dual.getSimId(SysIdType.SMS, row));
    }

    @Test
    public void simIdFromIntentsAndTheirMissingExtras() {
        DualTelephonyImpl dual = start("robolectric");
        // simnum counts from 1, so 2 means slot 1. With no extra, the result is slot 0.
        assertEquals(1, dual.getSimIdFromIntent(SysIdType.CALL, new Intent().putExtra("simnum", 2)));
        assertEquals(0, dual.getSimIdFromIntent(SysIdType.CALL, new Intent()));
        // The CURRENT_NETWORK system setting becomes the answer when the intent has no simnum.
        Settings.System.putInt(app.getContentResolver(), "CURRENT_NETWORK", 1);
        assertEquals(1, dual.getSimIdFromIntent(SysIdType.CALL, new Intent()));
        shadowOf(telephony).setSimState(0, TelephonyManager.SIM_STATE_ABSENT);
        // With slot 0 absent, even simnum 0 resolves to slot 1.
        assertEquals(1, dual.getSimIdFromIntent(SysIdType.CALL, new Intent().putExtra("simnum", 0)));
        assertEquals(1, dual.getSimIdFromIntent(SysIdType.SMS, new Intent().putExtra("format", "3gpp")));
        assertEquals(0, dual.getSimIdFromIntent(SysIdType.SMS, new Intent()));
        // The format extra is matched regardless of case: "3gpp" for SMS and "3GPP" for MMS both
        // give slot 1.
        assertEquals(1, dual.getSimIdFromIntent(SysIdType.MMS, new Intent().putExtra("format", "3GPP")));
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        // The default manager is set to CDMA, and the GSM WAP push action then resolves to slot 1.
        assertEquals(1, dual.getSimIdFromIntent(SysIdType.MMS,
                new Intent("android.provider.Telephony.WAP_PUSH_GSM_RECEIVED")));
    }

    @Test
    public void listedModelsSwapTheCardsAndUseTheSlotColumns() {
        shadowOf(slot1).setSubscriberId("460021");
        // The property override and the model are both set before start. With them, card 0 reports
        // slot 1's subscriber id, so the cards are swapped.
        ShadowSystemProperties.override("ril.MSIMM", "1");
        DualTelephonyImpl dual = start("SM-G7106");
        assertEquals("460021", DualMainEntry.getPhoneCard(app, 0).getIMSI());
        // For this model the call column is sim_id, and an empty projection grows to just that
        // column.
        assertArrayEquals(new String[] {"sim_id"}, dual.addSimIdColumnToProjection(SysIdType.CALL, new String[0]));
        // This model reads the slot from the simSlot extra and from the sim_id column, both
        // counting from 0.
        assertEquals(1, dual.getSimIdFromIntent(SysIdType.CALL, new Intent().putExtra("simSlot", 1)));
        MatrixCursor row = new MatrixCursor(new String[] {"sim_id"});
        row.addRow(new Object[] {1});
        row.moveToFirst();
        assertEquals(1, dual.getSimId(SysIdType.CALL, row));

        // The helper is cleared again so that GT-I8558 probes its own columns instead of reusing
        // SM-G7106's. GT-I8558 then reads the subscription extra.
        ReflectionHelpers.setStaticField(SimColumnHelper.class, "instance", null);
        dual = start("GT-I8558");
        assertEquals(1, dual.getSimIdFromIntent(SysIdType.SMS, new Intent().putExtra("subscription", 1)));
    }

    /** What ConnectivityManager logged since the last call: the features it could not serve. */
    static String connectivityLog() {
        StringBuilder log = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ConnectivityManager")) {
            log.append(item.msg).append('\n');
        }
        // Without clearing, a later assertFalse on enableMMS2 would still find requests logged by
        // earlier calls.
        ShadowLog.clear();
        return log.toString();
    }

    /** SMS, call-log and carriers provider that tells its columns and keeps what it was asked. */
    public static class Columns extends ContentProvider {
        /**
         * These fields are static because Robolectric creates the provider instance; tests can
         * reach them only through the class.
         */
        static Uri lastUri;
        static String[] lastArgs;
        static ContentValues lastValues;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The query arguments are kept before an empty cursor is returned. Callers that probe
            // for columns see only these three names.
            lastArgs = args;
            return new MatrixCursor(new String[] {"_id", "sim_slot", "simnum"});
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            lastUri = uri;
            lastValues = values;
            // Reports one updated row and keeps the uri and values it was given.
            return 1;
        }
    }
}
