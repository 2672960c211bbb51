/*
 * Dual-SIM telephony facade that keeps two BaseDualPhone objects in a static list at indexes 0 and
 * 1. It routes per-card queries, listener registration, MMS connectivity and mobile-data toggling
 * through those objects and through ConnectivityManager. The constructor resets the shared list
 * and fills it through ensurePhoneCards, and most later entry points call ensurePhoneCards again
 * so that indexes 0 and 1 exist before they are read. Each DualPhoneStateListener is wrapped in
 * two per-slot listeners held in listenerMap. SIM ids are read from and written to provider rows
 * and intents through the SimColumnHelper singleton, with device-model branches adjusting column
 * names and numbering.
 */
package com.qihoo360.mobilesafe.dualphonesdk;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ITelephony;
import com.qihoo360.mobilesafe.dual.DualMainEntry;
import com.qihoo360.mobilesafe.dual.base.BaseDualPhone;
import com.qihoo360.mobilesafe.dual.base.BaseDualTelephony;
import com.qihoo360.mobilesafe.dual.base.DualPhoneStateListener;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DualTelephonyImpl extends BaseDualTelephony {

    /**
     * Holds the application context, so this long-lived object does not retain an activity or
     * service context.
     */
    final Context context;

    public static final int CALL_STATE_IDLE = TelephonyManager.CALL_STATE_IDLE;
    public static final int CALL_STATE_RINGING = TelephonyManager.CALL_STATE_RINGING;
    public static final int CALL_STATE_OFFHOOK = TelephonyManager.CALL_STATE_OFFHOOK;

    public static final int DATA_DISCONNECTED = TelephonyManager.DATA_DISCONNECTED;
    public static final int DATA_CONNECTING = TelephonyManager.DATA_CONNECTING;
    public static final int DATA_CONNECTED = TelephonyManager.DATA_CONNECTED;

    public static final int PHONE_TYPE_GSM = TelephonyManager.PHONE_TYPE_GSM;
    public static final int PHONE_TYPE_CDMA = TelephonyManager.PHONE_TYPE_CDMA;

    /**
     * Static and shared by every instance; each constructor clears it, so the newest instance
     * rebuilds both cards with itself as owner.
     */
    public static ArrayList<BaseDualPhone> phoneCardsList = new ArrayList<BaseDualPhone>();
    /**
     * Fallback index returned by getCurrentNetCard when neither data state nor card state decides;
     * it stays -1 unless a caller assigns this public field.
     */
    public static int nowNetWorkCard = -1;
    private SimColumnHelper columnHelper = null;

    private final ColumnChecker columnChecker;

    public DualTelephonyImpl(Context context) {
        this.context = context.getApplicationContext();
        columnHelper = SimColumnHelper.getInstance(this.context);
        // Clearing first is what forces fresh cards; without it, the size check in
        // ensurePhoneCards would keep cards built for an earlier instance.
        phoneCardsList.clear();
        ensurePhoneCards();

        columnChecker = new ColumnChecker(this.context);
    }

    /**
     * Created lazily by listen on a single model; once it is non-null, getAllPhoneStateListeners
     * reads its list instead of listenerMap.
     */
    public PhoneStateReceiver mPhoneStateReceiver;

    /**
     * Fills the list only when it holds fewer than two cards, so repeated calls keep the existing
     * card objects and their registrations.
     */
    private void ensurePhoneCards() {
        if (phoneCardsList == null) {
            phoneCardsList = new ArrayList<BaseDualPhone>();
        }

        if (phoneCardsList.size() < 2) {
            // The swapped order applies only when the model matches and the ril.MSIMM property is
            // exactly 1; any other value keeps slot 0 at index 0.
            if (DeviceMatcher.isModel("GT-I9152", "SM-G7106", "SM-G9008W")
                    && "1".equals(SystemProperties.get("ril.MSIMM"))) {
                // Cards are listed in swapped order on these models
                DualPhoneImpl card1 = new DualPhoneImpl(1, this);
                DualPhoneImpl card2 = new DualPhoneImpl(0, this);
                phoneCardsList.add(card1);
                phoneCardsList.add(card2);
            } else {
                BaseDualPhone card1 = new DualPhoneImpl(0, this);
                BaseDualPhone card2 = new DualPhoneImpl(1, this);
                phoneCardsList.add(card1);
                phoneCardsList.add(card2);
            }
        }

    }

    /**
     * Reports the phone type of the default TelephonyManager, not of a particular card;
     * getSimIdFromIntent compares it with PHONE_TYPE_CDMA.
     */
    protected int getDefaultPhoneType() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getPhoneType();
    }

    /**
     * 获取可用的手机卡的列表
     *
     * @return Array of available phone cards
     */
    @Override
    public ArrayList<BaseDualPhone> getPhoneCardsList() {
        ensurePhoneCards();
        // The clone is shallow: callers can reorder or drop entries without touching the shared
        // list, but the card objects themselves are shared.
        return (ArrayList<BaseDualPhone>) phoneCardsList.clone();
    }



    public ITelephony getDefaultTelephonyService() {
        // ITelephony.Stub.asInterface returns null for a null binder, so callers must handle a
        // null result.
        return ITelephony.Stub.asInterface(ServiceManager.checkService(Context.TELEPHONY_SERVICE));
    }

    /**
     * 获取正在使用网络的SIM卡
     *
     * @return slot index of the card
     */
    @Override
    public int getCurrentNetCard(Context context) {
        ensurePhoneCards();
        int currentNet = 1;

        // Slot 1 is tested first, so when both cards report DATA_CONNECTED the result is 1.
        if (DATA_CONNECTED == phoneCardsList.get(1).getDataState()) {
            currentNet = 1;
        } else if (DATA_CONNECTED == phoneCardsList.get(0).getDataState()) {
            currentNet = 0;
        } else {
            // Neither card has data, so SIM_STATE_READY decides: card 0 ready with card 1 not
            // ready gives 0; both ready, or neither, gives nowNetWorkCard, which may be -1.
            boolean firstCardReady = phoneCardsList.get(0).getCardState() == TelephonyManager.SIM_STATE_READY;
            boolean secondCardReady = phoneCardsList.get(1).getCardState() == TelephonyManager.SIM_STATE_READY;

            if (firstCardReady && !secondCardReady) {
                currentNet = 0;
            } else if (!firstCardReady && secondCardReady) {
                currentNet = 1;
            }else {
                currentNet = nowNetWorkCard;
            }
        }
        return currentNet;
    }

	/**
	 * Returns 1 when mobile data is enabled and 0 otherwise; the -1 initial value is always
	 * overwritten.
	 */
	public int getCurrentMobileState(Context context) {
        ensurePhoneCards();

        boolean bOpen = false;
        ConnectivityManager conManager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // On these models the current_data system setting chooses the source: 0 reads the primary
        // flag, and any other value invokes getMobileDataEnabledSecondary by reflection. An
        // exception, such as a missing setting, leaves bOpen false.
        if (DeviceMatcher.isModel("GT-I9502", "GT-N7102")) { //特殊机型无双数据自带接口
            try {
                Method secondaryMethod = ConnectivityManager.class.getDeclaredMethod("getMobileDataEnabledSecondary");
                int secondary = Settings.System.getInt(this.context.getContentResolver(), "current_data");
                if (secondary == 0) {
                    bOpen = conManager.getMobileDataEnabled();
                } else {
                    bOpen = (Boolean) secondaryMethod.invoke(conManager);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            bOpen = conManager.getMobileDataEnabled();
        }

        int nMobileState = -1;

        if (bOpen) {
            nMobileState = 1;
        } else {
            nMobileState = 0;
        }
        return nMobileState;
    }

    /**
     * Splits the text with the platform SMS segmentation and returns a copy of the fragment list
     * typed as Object, so callers must cast it to ArrayList<String>.
     */
    public Object getSmsFragmentText(String message) {
        SmsManager manager = SmsManager.getDefault();
        ArrayList<String> fragmentArr = manager.divideMessage(message);
        return fragmentArr.clone();
    }

    @Override
    public void listen(DualPhoneStateListener listener, int events) {
        ensurePhoneCards();

        // The map is keyed by the caller's listener, so a listener registered again reuses its
        // entry and the same two per-slot wrappers.
        ListenerEntry entry = listenerMap.get(listener);
        if (entry == null) {
            entry = new ListenerEntry(listener, events);
            listenerMap.put(listener, entry);
        } else {
            // LISTEN_NONE removes the entry from the map, but execution continues unless the
            // stored flags were already LISTEN_NONE. This lets the wrappers below pass LISTEN_NONE
            // to both cards.
            if (events == PhoneStateListener.LISTEN_NONE) {
                listenerMap.remove(listener);
            }
            // Registering again with identical flags does nothing; for example, a second listen(l,
            // X) returns here.
            if (events == entry.listenFlags) {
                //no change, return now
                return;
            }
            entry.listenFlags = events;
        }

        // On this model the receiver gets the full mask while the cards get it without
        // LISTEN_CALL_STATE, so call-state events reach the listener only from the broadcast.
        if (DeviceMatcher.isModel("GT-I8558")) {
            // Call state on this model comes from the broadcast receiver, not from the cards
            int cardEvents = events & ~PhoneStateListener.LISTEN_CALL_STATE;

            if (mPhoneStateReceiver == null) {
                mPhoneStateReceiver = new PhoneStateReceiver(phoneCardsList);
                IntentFilter filter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
                // The maximum priority places this receiver first among ordered receivers of this
                // action.
                filter.setPriority(Integer.MAX_VALUE);
                context.registerReceiver(mPhoneStateReceiver, filter);
            }
            mPhoneStateReceiver.listen(listener, events);
            events = cardEvents;
        }

        // Both cards receive the same event mask. Any exception is swallowed, so a failure on
        // index 0 also skips index 1 silently.
        try {
            phoneCardsList.get(0).listen(entry.slot0Listener, events);
            phoneCardsList.get(1).listen(entry.slot1Listener, events);
        } catch (Exception e) {
        }
    }

    /**
     * Does not call ensurePhoneCards, so it relies on the list already holding two cards. The
     * slot-specific feature string is used only when both cards report SIM_STATE_READY; otherwise
     * enableMMS is requested whatever nSimId is. The startUsingNetworkFeature result code is
     * returned unchanged.
     */
    public int beginMMSConnectivity(Context context, int nSimId) {
        int resultCode;
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean firstCardReady = phoneCardsList.get(0).getCardState() == TelephonyManager.SIM_STATE_READY;
        boolean secondCardReady = phoneCardsList.get(1).getCardState() == TelephonyManager.SIM_STATE_READY;
        if (firstCardReady && secondCardReady) {
            if (nSimId == 0) {
                resultCode = cm.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, "enableMMS");
            } else {
                resultCode = cm.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, "enableMMS2");
            }
        } else {
            resultCode = cm.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, "enableMMS");
        }
        return resultCode;
    }

    /**
     * Mirrors beginMMSConnectivity, so the stop call names the feature that was started as long as
     * card states have not changed in between.
     */
    public void endMMSConnectivity(Context context, int nSimId) {
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean firstCardReady = phoneCardsList.get(0).getCardState() == TelephonyManager.SIM_STATE_READY;
        boolean secondCardReady = phoneCardsList.get(1).getCardState() == TelephonyManager.SIM_STATE_READY;

        if (firstCardReady && secondCardReady) {
            if (nSimId == 0) {
                cm.stopUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, "enableMMS");
            } else {
                cm.stopUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, "enableMMS2");
            }
        } else {
            cm.stopUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, "enableMMS");
        }
    }

    /**
     * Maps the extraInfo APN name of a connectivity intent to a card: the matching name, in any
     * case, gives 0, and anything else, including a missing extra, gives 1.
     */
    public int getConnectActionCardId(Intent intent) {
        int cardId = 1;
        String apnName = intent.getStringExtra("extraInfo");
        if ("ctwap".equalsIgnoreCase(apnName)) {
            cardId = 0;
        }
        return cardId;
    }

    /**
     * Enables or disables the primary flag through reflected setMobileDataEnabled, then the
     * secondary flag where the platform has one; the result is true only when every call made
     * succeeds. If the secondary step fails, the primary change stays in place. With bFallback,
     * any failure starts the environment's data connection intent from the given context.
     */
    public boolean setMobileDataState(Context context, boolean bEnable, boolean bFallback) {
        boolean bResult = false;
        try {
            ConnectivityManager cm;
            Method method;

            cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            method = ConnectivityManager.class.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
            method.setAccessible(true);
            method.invoke(cm, bEnable);

            Method secondaryMethod = null;
            try {
                secondaryMethod = ConnectivityManager.class.getDeclaredMethod("setMobileDataEnabledSecondary", Boolean.TYPE);
            } catch (NoSuchMethodException e) {
                // No secondary switch: only the primary flag is set.
            }
            if (secondaryMethod != null) {
                secondaryMethod.setAccessible(true);
                secondaryMethod.invoke(cm, bEnable);
            }
            bResult = true;
        } catch (Exception e) {
            e.printStackTrace();
            if (bFallback) {
                context.startActivity(DualMainEntry.getDualEnv()
                        .getDataConnectionIntent());
            }
        }
        return bResult;
    }
    
    /**
     * Pairs the two per-slot wrappers, created once per caller listener, with the last event mask,
     * which listen compares against.
     */
    class ListenerEntry {
        SlotPhoneStateListener slot0Listener;
        SlotPhoneStateListener slot1Listener;
        int listenFlags;
        public ListenerEntry(DualPhoneStateListener l, int listenEvents) {
            slot0Listener = new SlotPhoneStateListener(DualTelephonyImpl.this, l, 0);
            slot1Listener = new SlotPhoneStateListener(DualTelephonyImpl.this, l, 1);
            listenFlags = listenEvents;
        }
    }

    /**
     * Keyed with HashMap semantics, so the listener's equals and hashCode decide whether two
     * registrations share an entry.
     */
    final private Map<DualPhoneStateListener, ListenerEntry> listenerMap = new HashMap<DualPhoneStateListener, DualTelephonyImpl.ListenerEntry>();

    /**
     * Returns a copy of projectionIn with one extra trailing column: the sim-number column for
     * CALL, or the SIM column for SMS and MMS. For example, {_id, body} for SMS becomes {_id,
     * body, getSimColumn()}. For other types the last element stays null, and a null input gives
     * null.
     */
    public String[] addSimIdColumnToProjection(SysIdType sysIdType, String[] projectionIn) {
        if (projectionIn == null) {
            return null;
        }
        String[] projection = new String[projectionIn.length + 1];
        for (int i = 0; i < projectionIn.length; i++) {
            projection[i] = projectionIn[i];
        }

        switch (sysIdType) {
            case CALL:
                projection[projection.length - 1] = columnHelper.getSimNumColumn();
                break;
            case SMS:
            case MMS:
                projection[projection.length - 1] = columnHelper.getSimColumn();
                break;
            default:
                break;
        }
        return projection;
    }

    /**
     * The cursor must be positioned on a row that holds the column added by
     * addSimIdColumnToProjection. For CALL outside the listed models the stored number is
     * one-based, so 2 becomes 1; on the listed models it is used as stored. The value then passes
     * through the helper's read mapping and checkSimId.
     */
    public int getSimId(SysIdType sysIdType, Cursor cursor) {
        int simid = 0;
        switch (sysIdType) {
            case CALL:
                simid = cursor.getInt(cursor.getColumnIndex(columnHelper.getSimNumColumn()));
                if (!DeviceMatcher.isModel("SM-G9009D", "SM-G9008W", "SM-G7106", "GT-I9152")) {
                    simid -= 1;
                }
                break;
            case SMS:
            case MMS:
                simid = cursor.getInt(cursor.getColumnIndex(columnHelper.getSimColumn()));
                break;
        }
        simid = columnHelper.mapSimIdForRead(sysIdType, simid);
        return checkSimId(simid);
    }

    /**
     * Inverse of getSimId for writing a row's SIM id into values.
     */
    public void setSimId(SysIdType sysIdType, ContentValues values, int simid) {
        switch (sysIdType) {
            // The sim-number column is written only when columnChecker reports it exists. Outside
            // the listed models the mapped id is stored one-based (slot 0 becomes 1), while the
            // listed models store simid without mapSimIdForWrite.
            case CALL:
                if (columnChecker.hasColumn(columnHelper.getSimNumColumn())) {
                    int sim = 0;
                    if (!DeviceMatcher.isModel("SM-G9009D", "SM-G9008W", "SM-G7106", "GT-I9152")) {
                        sim = columnHelper.mapSimIdForWrite(sysIdType, simid) + 1;
                    } else {
                        sim = simid;
                    }
                    values.put(columnHelper.getSimNumColumn(), sim);
                }
                break;
            // Besides the mapped SIM column, the listed models also get sim_imsi from
            // phoneCardsList.get(simid), so simid must be 0 or 1 there.
            case SMS:
            case MMS:
                values.put(columnHelper.getSimColumn(), columnHelper.mapSimIdForWrite(sysIdType, simid));
                if (DeviceMatcher.isModel("GT-I9152", "GT-I8558", "SM-G9009D", "SM-G9008W", "SM-G7106")) {
                    values.put("sim_imsi", phoneCardsList.get(simid).getIMSI());
                }
                break;
        }
    }

    /**
     * Derives a zero-based card index from an incoming call, SMS or MMS intent, using the extra
     * names supplied by SimColumnHelper plus model-specific rules.
     */
    public int getSimIdFromIntent(SysIdType sysIdType, Intent i) {
        int simid = 0;
        switch (sysIdType) {
            case CALL:
                // -1 marks a missing extra.
                int callSimId = i.getIntExtra(columnHelper.getSimExtraKey(), -1);

                // On these models the extra already holds a zero-based slot: 0 and 1 pass through
                // unchanged, and other values go through checkSimId.
                if (DeviceMatcher.isModel("GT-I9152", "GT-I8558", "SM-G9009D", "SM-G7106", "SM-G9008W")) {
                    if (callSimId == 0) {
                        simid = 0;
                    } else if (1 == callSimId) {
                        simid = 1;
                    } else {
                        simid = checkSimId(callSimId);
                    }
                } else {
                    boolean fromSettings = false;
                    // Without the extra, the CURRENT_NETWORK system setting is consulted. If that
                    // is also absent, callSimId stays -1 and reaches the one-based branch below,
                    // giving checkSimId(-2).
                    if (callSimId == -1) {
                        callSimId = Settings.System.getInt(context.getContentResolver(), "CURRENT_NETWORK", -1);
                        if (callSimId != -1) {
                            // The current network setting is returned as is
                            simid = callSimId;
                            fromSettings = true;
                        }
                    }
                    if (!fromSettings) {
                        // Zero is handled separately rather than shifted to -1: it yields card 0
                        // unless card 1 alone is available.
                        if (callSimId == 0) {
                            // Only the second card is available
                            if ((phoneCardsList.get(1).isAvailable())
                                    && !(phoneCardsList.get(0).isAvailable())) {
                                simid = 1;
                            } else {
                                simid = 0;
                            }
                        } else {
                            // Otherwise the value is one-based: 1 becomes 0 and 2 becomes 1, and
                            // the result then passes through checkSimId.
                            simid = callSimId - 1;
                            simid = checkSimId(simid);
                        }
                    }
                }
                break;
            case MMS:
                // For a CDMA phone type or the listed model, the WAP push action chooses the card.
                // getAction must be non-null here, or equals throws.
                if (getDefaultPhoneType() == TelephonyManager.PHONE_TYPE_CDMA || DeviceMatcher.isModel("GT-I9502")) {
                    String action = i.getAction();
                    if (action.equals("android.provider.Telephony.WAP_PUSH_RECEIVED")) {
                        simid = 0;
                        break;
                    } else if (action.equals("android.provider.Telephony.WAP_PUSH_GSM_RECEIVED")) {
                        simid = 1;
                        break;
                    }
                    // Other push actions are resolved as for SMS
                } else {
                    // Other devices use the format extra: 3gpp in any case gives 1, and any other
                    // value or a missing extra gives 0; the break skips the SMS rules.
                    if ("3gpp".equalsIgnoreCase(i.getStringExtra("format"))) {
                        simid = 1;
                    } else {
                        simid = 0;
                    }
                    break;
                }
            case SMS:
                if (DeviceMatcher.isModel("GT-I9152", "GT-I8558", "SM-G7106", "SM-G9008W")) {
                    // These models carry the slot under the helper's format key. Zero prefers card
                    // 0 unless card 1 alone is available, and 1 passes through.
                    int smsSimId = i.getIntExtra(columnHelper.getFormatExtraKey(), -1);
                    if (smsSimId == 0) {
                        // Only the second card is available
                        if ((phoneCardsList.get(1).isAvailable())
                                && !(phoneCardsList.get(0).isAvailable())) {
                            simid = 1;
                        } else {
                            simid = 0;
                        }
                    } else if (1 == smsSimId) {
                        simid = 1;
                    } else {
                        simid = checkSimId(smsSimId);
                    }
                } else {
                    // Other models read simSlot directly. 0 and 1 pass through; -1 (missing) falls
                    // back to the format extra, where 3gpp gives 1 and anything else gives 0;
                    // other values go through checkSimId.
                    simid = i.getIntExtra("simSlot", -1);
                    if (simid == 0) {
                        simid = 0;
                    } else if (simid == 1) {
                        simid = 1;
                    } else if (simid == -1) {
                        if (!"3gpp".equalsIgnoreCase(i.getStringExtra(columnHelper.getFormatExtraKey()))) {
                            simid = 0;
                        } else {
                            simid = 1;
                        }
                    } else {
                        simid = checkSimId(simid);
                    }
                }
                break;
            default:
                // Any type other than CALL, SMS or MMS maps to card 0.
                simid = 0;
                break;
        }
        return simid;
    }

    /**
     * When the receiver exists, a copy of its own list is returned and listenerMap is ignored;
     * otherwise the keys of listenerMap are collected in hash order.
     */
    @Override
    public ArrayList<DualPhoneStateListener> getAllPhoneStateListeners() {
        if (mPhoneStateReceiver != null) {
            return (ArrayList<DualPhoneStateListener>) mPhoneStateReceiver.getListeners().clone();
        }
        ArrayList<DualPhoneStateListener> listeners = new ArrayList<DualPhoneStateListener>();
        for (Map.Entry<DualPhoneStateListener, ListenerEntry> entry : listenerMap.entrySet()) {
            listeners.add(entry.getKey());
        }
        return listeners;
    }
}
