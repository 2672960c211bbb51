/*
 * Entry and registry of the dual-SIM library. The host calls init once with any context; it keeps
 * the application context and creates the telephony that fits the phone, DualPhoneCardManager
 * when "phone2" is a SecondaryTelephonyManager and DualTelephonyImpl otherwise, and the APN
 * environment. The other static members answer from what init created.
 */
package com.qihoo360.mobilesafe.dual;

import android.content.Context;

import com.motorola.telephony.SecondaryTelephonyManager;
import com.qihoo360.mobilesafe.dual.base.BaseDualEnv;
import com.qihoo360.mobilesafe.dual.base.BaseDualPhone;
import com.qihoo360.mobilesafe.dual.base.BaseDualTelephony;
import com.qihoo360.mobilesafe.dualphonesdk.ApnDualEnv;
import com.qihoo360.mobilesafe.dualphonesdk.DualPhoneCardManager;
import com.qihoo360.mobilesafe.dualphonesdk.DualTelephonyImpl;
import com.qihoo360.mobilesafe.dualphonesdk.PlatformChecker;

public class DualMainEntry {

    private static Context appContext;
    private static BaseDualTelephony dualTelephony;
    private static BaseDualEnv dualEnv;
    private static final HostAppUtils hostAppUtils = new HostAppUtils();

    public static void init(Context context) {
        appContext = context.getApplicationContext();
        if (appContext.getSystemService("phone2") instanceof SecondaryTelephonyManager) {
            dualTelephony = new DualPhoneCardManager(appContext);
        } else {
            dualTelephony = new DualTelephonyImpl(appContext);
        }
        dualEnv = new ApnDualEnv(appContext);
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static BaseDualTelephony getDualTelephony() {
        return dualTelephony;
    }

    /**
     * The card at position slot of the telephony's card list.
     */
    public static BaseDualPhone getPhoneCard(Context context, int slot) {
        return dualTelephony.getPhoneCardsList().get(slot);
    }

    public static BaseDualEnv getDualEnv() {
        return dualEnv;
    }

    public static HostAppUtils getHostAppUtils() {
        return hostAppUtils;
    }

    public static String getDualSchemeId() {
        return PlatformChecker.getPePackageName(appContext, false);
    }

    /**
     * Small string store of the host app, kept in the library's own SharedPreferences.
     */
    public static class HostAppUtils {

        private static final String PREFS_NAME = "dual_sdk";

        public void setString(Context context, String key, String value) {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
        }

        public String getString(Context context, String key, String defValue) {
            return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, defValue);
        }
    }
}
