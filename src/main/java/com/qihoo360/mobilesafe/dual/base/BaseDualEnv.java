/*
 * Environment of a dual-SIM phone: per-slot operator and APN support, and where the user turns
 * mobile data on and off by hand.
 */
package com.qihoo360.mobilesafe.dual.base;

import android.content.Intent;
import android.provider.Settings;

public abstract class BaseDualEnv {

    public abstract boolean isSupportApnSet();

    public abstract String getOperatorNumeric(int slot);

    /**
     * Opens the mobile-network settings; NEW_TASK because it is started from the application
     * context when switching data by reflection fails.
     */
    public Intent getDataConnectionIntent() {
        Intent intent = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
