/*
 * Sets up and answers for the two SIM slots of a dual-radio phone. The constructor stores the
 * default TelephonyManager and the "phone2" SecondaryTelephonyManager in static fields. It then
 * fills the static phoneCardsList with one card per slot, ordered so the card reporting CDMA is
 * slot 0 and the card reporting GSM is slot 1. That slot id links every other method: net-card
 * detection maps phone type to it and caches it in nowNetWorkCard, data and MMS settings turn it
 * into "cdma"/"gsm" names, provider rows store it in a "network" or "mode" column, and listeners
 * reach both cards through ListenerPair.
 */
package com.qihoo360.mobilesafe.dualphonesdk;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.ServiceManager;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ITelephony;
import com.motorola.telephony.SecondaryTelephonyManager;
import com.qihoo360.mobilesafe.dual.DualMainEntry;
import com.qihoo360.mobilesafe.dual.base.BaseDualPhone;
import com.qihoo360.mobilesafe.dual.base.BaseDualTelephony;
import com.qihoo360.mobilesafe.dual.base.DualPhoneStateListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DualPhoneCardManager extends BaseDualTelephony {

    public static final int CALL_STATE_IDLE = TelephonyManager.CALL_STATE_IDLE;

    public static final int CALL_STATE_RINGING = TelephonyManager.CALL_STATE_RINGING;

    public static final int CALL_STATE_OFFHOOK = TelephonyManager.CALL_STATE_OFFHOOK;

    public static final int DATA_DISCONNECTED = TelephonyManager.DATA_DISCONNECTED;

    public static final int DATA_CONNECTING = TelephonyManager.DATA_CONNECTING;

    public static final int DATA_CONNECTED = TelephonyManager.DATA_CONNECTED;

    public static final int PHONE_TYPE_GSM = TelephonyManager.PHONE_TYPE_GSM;

    public static final int PHONE_TYPE_CDMA = TelephonyManager.PHONE_TYPE_CDMA;

    /**
     * Shared by every instance of the manager; once initPhoneCards has run it holds exactly two
     * cards, and their positions 0 and 1 are the slot ids used throughout.
     */
    public static ArrayList<BaseDualPhone> phoneCardsList = new ArrayList<BaseDualPhone>();

    /**
     * Static and overwritten by each constructor; the static getCurrentNetCardWithUnknow reads
     * them, so a manager must have been constructed before it is called.
     */
    private static TelephonyManager primaryTelephonyManager;
    private static SecondaryTelephonyManager secondaryTelephonyManager;

    /**
     * Call-log column that carries the slot as a number: setSimId writes slot+1 and getSimId maps
     * 2 back to slot 1.
     */
    public static final String sysCallColumnName = "network";
    /**
     * SMS/MMS column that carries the slot as the text "GSM" (slot 1) or "CDMA" (slot 0).
     */
    public static final String sysSMSColumnName = "mode";

    /**
     * Last slot resolved by phoneTypeToCardId, with -1 meaning unknown; getCurrentNetCard falls
     * back on it when the live lookup gives -1.
     */
    public static int nowNetWorkCard = -1;

    final Context context;
    /**
     * One ListenerPair per caller listener, so a second listen call for the same listener updates
     * its registration instead of adding another.
     */
    private final Map<DualPhoneStateListener, ListenerPair> listenerPairs = new HashMap<DualPhoneStateListener, ListenerPair>();

    /**
     * DualPhoneCardManager 双卡管理类，按卡槽 0、1 创建 {@link SimPhoneCard} 及 {@link SecondarySimPhoneCard}
     *
     * @param context 用于获取系统服务的Context
     */
    public DualPhoneCardManager(Context context) {
        // Cards reach the system through manager.context, so this application context is what they
        // use for every service lookup.
        this.context = context.getApplicationContext();
        primaryTelephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
        secondaryTelephonyManager = (SecondaryTelephonyManager) this.context.getSystemService("phone2");
        // Must follow the two assignments above, because building the cards reads both managers'
        // phone types.
        initPhoneCards();
    }

    private void initPhoneCards() {
        if (phoneCardsList == null) {
            phoneCardsList = new ArrayList<BaseDualPhone>();
        }
        // Returns early once two cards exist, so repeated calls from listen and getPhoneCardsList
        // keep the same card objects; a list with fewer entries is cleared and rebuilt.
        if (phoneCardsList.size() < 2) {
            phoneCardsList.clear();
        } else {
            return;
        }
        int i = 0;
        // Re-reads both phone types on each pass and builds the cards after at least three reads,
        // once the two types differ or, if they never do, at the tenth read.
        while (true) {
            int primaryType = primaryTelephonyManager.getPhoneType();
            int secondaryType = secondaryTelephonyManager.getPhoneType();
            if (++i >= 3 && (primaryType != secondaryType || i >= 10)) {
                // Slot order follows phone type. If the primary radio is GSM, the secondary card
                // (which then reports CDMA) goes to slot 0 and the primary to slot 1; otherwise
                // the primary takes slot 0. Example: primary CDMA gives [SimPhoneCard(0),
                // SecondarySimPhoneCard(1)].
                if (primaryType == TelephonyManager.PHONE_TYPE_GSM) {
                    SimPhoneCard secondaryCard = new SecondarySimPhoneCard(0, this);
                    SimPhoneCard primaryCard = new SimPhoneCard(1, this);
                    phoneCardsList.add(secondaryCard);
                    phoneCardsList.add(primaryCard);
                } else {
                    SimPhoneCard primaryCard = new SimPhoneCard(0, this);
                    SimPhoneCard secondaryCard = new SecondarySimPhoneCard(1, this);
                    phoneCardsList.add(primaryCard);
                    phoneCardsList.add(secondaryCard);
                }
                break;
            }
        }

    }

    /**
     * 获取默认卡的{@link ITelephony}
     *
     * @return 返回ITelephony对象
     */
    public ITelephony getDefaultTelephonyService() {
        // Binds the default phone service on every call; nothing is cached here.
        return ITelephony.Stub.asInterface(ServiceManager.checkService(Context.TELEPHONY_SERVICE));
    }

    // 根据网络类型记录并返回当前上网卡的槽位
    private static int phoneTypeToCardId(int phoneType) {
        // Mapping matches the slot order of initPhoneCards: GSM to 1, CDMA to 0, anything else to
        // -1. Every call also overwrites nowNetWorkCard, including with -1.
        int nowNetCard = 0;
        if (TelephonyManager.PHONE_TYPE_GSM == phoneType) {
            DualPhoneCardManager.nowNetWorkCard = 1;
            nowNetCard = 1;
        } else if (TelephonyManager.PHONE_TYPE_CDMA == phoneType) {
            DualPhoneCardManager.nowNetWorkCard = 0;
            nowNetCard = 0;
        } else {
            DualPhoneCardManager.nowNetWorkCard = -1;
            nowNetCard = -1;
        }
        return nowNetCard;
    }

    @Override
    public int getCurrentNetCard(Context context) {
        int netCard = -1;

        // Example: with no data connection and both SIMs ready, the live lookup returns -1 without
        // touching the cache, so an earlier result of 1 is returned. When the lookup maps an
        // unknown phone type, it writes -1 into the cache and the fallback also gives -1.
        netCard = getCurrentNetCardWithUnknow(context);

        if (-1 == netCard) {
            if (-1 != DualPhoneCardManager.nowNetWorkCard) {
                netCard = DualPhoneCardManager.nowNetWorkCard;
            }
        }
        return netCard;
    }

    public static int getCurrentNetCardWithUnknow(Context context) {
        int netCard = -1;

        // The secondary radio is checked first, so if both radios report DATA_CONNECTED, the
        // secondary's phone type decides.
        int secondaryState = secondaryTelephonyManager.getDataState();
        if (DATA_CONNECTED == secondaryState) {
            netCard = phoneTypeToCardId(secondaryTelephonyManager.getPhoneType());
        } else if (DATA_CONNECTED == primaryTelephonyManager.getDataState()) {
            netCard = phoneTypeToCardId(primaryTelephonyManager.getPhoneType());
        } else {
            // With no data connection, a slot is chosen only when exactly one SIM is READY; the -1
            // below leaves nowNetWorkCard unchanged.
            boolean primarySIM = primaryTelephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
            boolean secondarySIM = secondaryTelephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
            if (primarySIM && !secondarySIM) {
                netCard = phoneTypeToCardId(primaryTelephonyManager.getPhoneType());
            } else if (!primarySIM && secondarySIM) {
                netCard = phoneTypeToCardId(secondaryTelephonyManager.getPhoneType());
            } else {
                // 两张卡都有SIM或者两张卡都没有SIM卡
                netCard = -1;
            }
        }
        return netCard;
    }

    /**
     * Same data-connection checks as getCurrentNetCardWithUnknow but with no SIM-state fallback:
     * it gives -1 whenever neither radio reports DATA_CONNECTED.
     */
    public int getCurrentNetCardWithUnknowMotoxt800State(Context context) {
        int netCard = -1;
        int secondaryState = secondaryTelephonyManager.getDataState();
        if (DATA_CONNECTED == secondaryState) {
            netCard = phoneTypeToCardId(secondaryTelephonyManager.getPhoneType());
        } else if (DATA_CONNECTED == primaryTelephonyManager.getDataState()) {
            netCard = phoneTypeToCardId(primaryTelephonyManager.getPhoneType());
        } else {
            netCard = -1;
        }
        return netCard;
    }

    public int getCurrentMobileState(Context context) {
        // Reads the "default_data_network" system setting: only the exact value "none" gives 0,
        // and any other value, including an unset one, gives 1.
        if ("none".equals(Settings.System.getString(context.getContentResolver(), "default_data_network"))) {
            return 0;
        } else {
            return 1;
        }
    }

    public boolean setMobileDataState(Context context, boolean enabled, boolean isChangeInternationalState) {

        try {

            // Normalises the current value to "cdma" or "gsm", defaulting to "cdma"; example:
            // "none" (data already off) becomes "cdma", so disabling twice saves "cdma".
            String defaultDataNetwork = Settings.System.getString(context.getContentResolver(), "default_data_network");
            if (null == defaultDataNetwork || (!defaultDataNetwork.equals("cdma") && !defaultDataNetwork.equals("gsm"))) {
                defaultDataNetwork = "cdma";
            }

            if (!enabled) {
                // The host store below is written even when this put fails, because the result is
                // only checked afterwards.
                boolean putResult = Settings.System.putString(context.getContentResolver(), "default_data_network", "none");
                // 关闭网络时将之前选择的网络保存一下（cdma or gsm）
                DualMainEntry.getHostAppUtils().setString(context, "save_interface", defaultDataNetwork);
                if (!putResult) {
                    return false;
                }
            } else {// 打开网络需要开启上次的网络，若上次的网络在手机中是没有的那么换另一种，若另一种也没有则直接打开
                // Falls back across slots. A saved "cdma" with slot 0 unavailable becomes "gsm",
                // and if slot 1 is also unavailable it becomes "cdma" again and is written anyway.
                // A saved "gsm" with slot 1 unavailable becomes "cdma" without slot 0 being
                // checked again.
                String saveInterface = DualMainEntry.getHostAppUtils().getString(
                        context, "save_interface", "cdma");

                if (saveInterface.equals("cdma")) {
                    BaseDualPhone card = DualMainEntry.getPhoneCard(context, 0);
                    if (!card.isAvailable()) {
                        saveInterface = "gsm";
                    }
                }
                if (saveInterface.equals("gsm")) {
                    BaseDualPhone card = DualMainEntry.getPhoneCard(context, 1);
                    if (!card.isAvailable()) {
                        saveInterface = "cdma";
                    }
                }
                // Any stored value other than the two names is forced to "cdma" before it is
                // written.
                if (saveInterface == null
                        || (!saveInterface.equals("cdma") && !saveInterface.equals("gsm"))) {
                    saveInterface = "cdma";
                }

                if (!Settings.System.putString(context.getContentResolver(), "default_data_network", saveInterface)) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    public Object getSmsFragmentText(String text) {
        // Splits the text into SMS-sized parts with the default SmsManager and returns a shallow
        // copy of the resulting list.
        return SmsManager.getDefault().divideMessage(text).clone();
    }

    // 监听卡的状态变化

    @Override
    public void listen(final DualPhoneStateListener listener, int flag) {
        // The cards must exist before slots 0 and 1 are indexed below.
        initPhoneCards();
        ListenerPair listenerPair = listenerPairs.get(listener);

        if (listenerPair == null) {
            listenerPair = new ListenerPair(listener, flag);
            listenerPairs.put(listener, listenerPair);
        } else {
            // LISTEN_NONE drops the pair from the map but still falls through, so both cards
            // receive LISTEN_NONE for the same slot wrappers they were first given.
            if (flag == PhoneStateListener.LISTEN_NONE) {
                listenerPairs.remove(listener);
            }

            // The same flag as the stored one means the cards are already registered with it, so
            // nothing is sent again.
            if (flag == listenerPair.listenEvents) {
                return;
            }
            listenerPair.listenEvents = flag;
        }
        // Each card receives its own slot-tagged wrapper of the caller's listener;
        // SecondarySimPhoneCard.listen requires that wrapper type.
        phoneCardsList.get(0).listen(listenerPair.slot0Listener, flag);
        phoneCardsList.get(1).listen(listenerPair.slot1Listener, flag);
    }

    // 连接接入点的信息

    public int getConnectActionCardId(Intent intent) {
        // Slot 0 only for the exact extra "#777:CDMA"; any other value, including a missing extra,
        // gives slot 1.
        String info = intent.getStringExtra("extraInfo");
        if ("#777:CDMA".equals(info)) {
            return 0;
        } else {
            return 1;
        }
    }

    public int beginMMSConnectivity(Context context, int cardId) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // The generic feature is requested first and its result is ignored; only the result of the
        // slot-specific request is returned. Card 0 asks for the CDMA feature and any other id for
        // GSM.
        connMgr.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, "enableMMS");
        if (cardId == 0) {
            return connMgr.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE,
                    "enableMMS-CDMA");
        } else {
            return connMgr.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, "enableMMS-GSM");
        }
    }

    public void endMMSConnectivity(Context context, int cardId) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Stops the generic feature and the slot-specific one, with the same 0 versus non-zero rule
        // as beginMMSConnectivity.
        connMgr.stopUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, "enableMMS");
        if (cardId == 0) {
            connMgr.stopUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, "enableMMS-CDMA");
        } else {
            connMgr.stopUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, "enableMMS-GSM");
        }
    }

    public String[] addSimIdColumnToProjection(SysIdType type, String[] projection) {
        // A null projection is passed through unchanged.
        if (projection == null) {
            return null;
        } else {
            // Copies the caller's columns and appends one slot column; example: CALL with
            // {"_id","number"} gives {"_id","number","network"}. For other types the extra entry
            // stays null.
            String[] extended = new String[projection.length + 1];
            for (int i = 0; i < projection.length; i++) {
                extended[i] = projection[i];
            }
            switch (type) {
                case CALL:
                    extended[extended.length - 1] = sysCallColumnName;
                    break;
                case SMS:
                case MMS:
                    extended[extended.length - 1] = sysSMSColumnName;
                    break;
                default:
                    break;
            }
            return extended;
        }
    }

    public int getSimId(SysIdType type, Cursor c) {
        int id = 0;
        switch (type) {
            case CALL:
                // Inverse of setSimId: a stored 2 means slot 1, and any other number (1 for slot
                // 0) means slot 0.
                if (2 == c.getInt(c.getColumnIndex(sysCallColumnName))) {
                    id = 1;
                } else {
                    id = 0;
                }
                break;
            case SMS:
            case MMS:
                String mode = c.getString(c.getColumnIndex(sysSMSColumnName));
                // Case-sensitive match: only "GSM" maps to slot 1, so "CDMA" or any other text
                // gives slot 0.
                if (mode.equals("GSM")) {
                    id = 1;
                } else {
                    id = 0;
                }
                break;
            default:
                id = 0;
                break;
        }
        return id;
    }

    public void setSimId(SysIdType type, ContentValues values, int simId) {
        switch (type) {
            case CALL:
                // Stores slot+1, so slot 0 is written as 1 and slot 1 as 2.
                values.put(sysCallColumnName, simId + 1);
                break;
            case SMS:
            case MMS:
                // Only simId 1 is stored as "GSM"; every other id, not just 0, is stored as
                // "CDMA".
                if (1 == simId) {
                    values.put(sysSMSColumnName, "GSM");
                } else {
                    values.put(sysSMSColumnName, "CDMA");
                }
                break;
            default:
                break;
        }
    }

    public int getSimIdFromIntent(SysIdType type, Intent intent) {
        int id = 0;
        switch (type) {
            case CALL:
                // Reads the "phone" extra that phoneCall sets to "CDMA" or "GSM"; "GSM" means slot
                // 1.
                if (intent.getStringExtra("phone").equals("GSM")) {
                    id = 1;
                } else {
                    id = 0;
                }
                break;
            case SMS:
            case MMS:
                // SMS and MMS intents carry the type in "from" instead, with the same rule that
                // "GSM" means slot 1.
                if (intent.getStringExtra("from").equals("GSM")) {
                    id = 1;
                } else {
                    id = 0;
                }
                break;
            default:
                id = 0;
                break;
        }
        return id;
    }

    /**
     * Holds the two slot-tagged wrappers made for one caller listener and the flag they were last
     * registered with; reusing the wrappers means unregistering passes the cards the same objects
     * they were given.
     */
    class ListenerPair {

        SlotStateListener slot0Listener;

        SlotStateListener slot1Listener;

        int listenEvents;

        public ListenerPair(final DualPhoneStateListener listener, int listenEvents) {
            slot0Listener = new SlotStateListener(listener, 0);
            slot1Listener = new SlotStateListener(listener, 1);
            this.listenEvents = listenEvents;
        }
    }

    @Override
    public ArrayList<DualPhoneStateListener> getAllPhoneStateListeners() {
        ArrayList<DualPhoneStateListener> ls = new ArrayList<DualPhoneStateListener>();
        // Returns a new list of the registered caller listeners; HashMap gives them in no fixed
        // order.
        for (Map.Entry<DualPhoneStateListener, ListenerPair> it : listenerPairs.entrySet()) {
            ls.add(it.getKey());
        }
        return ls;
    }
    
    @Override
    public ArrayList<BaseDualPhone> getPhoneCardsList() {
        // Builds the cards if needed, then returns a shallow copy: callers can change the list
        // without touching the shared one, but they get the same card objects.
        initPhoneCards();
        return (ArrayList<BaseDualPhone>) phoneCardsList.clone();
    }    
}
