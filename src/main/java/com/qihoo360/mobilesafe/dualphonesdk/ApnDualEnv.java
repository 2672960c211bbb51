/*
 * Dual-SIM environment that supplies per-slot APN data. Slot 0 maps to the primary operator
 * property and preferred-APN URI, and any other slot maps to the secondary ones. getApnCursor
 * reads the current operator numeric through the environment returned by
 * DualMainEntry.getDualEnv(), derives an APN name from it and queries the carriers table.
 * setPrefApn writes an apn_id into the slot's preferred-APN URI. Direct APN editing is reported as
 * unsupported, and a wireless settings intent is offered instead.
 */
package com.qihoo360.mobilesafe.dualphonesdk;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemProperties;
import android.provider.Telephony;
import android.util.Log;

import com.qihoo360.mobilesafe.dual.DualMainEntry;
import com.qihoo360.mobilesafe.dual.base.BaseDualEnv;

public class ApnDualEnv extends BaseDualEnv {
    
    private final Uri carrierUri;
    private final Uri carrierUriAlt;
    private final Uri preferApnUri;
    private final Uri preferApnUriAlt;
    
    /**
     * Both slots share the same carriers table; only the preferred-APN URIs differ per slot. The
     * context argument is not kept.
     */
    public ApnDualEnv(Context appContext) {
        carrierUri = Telephony.Carriers.CONTENT_URI;
        carrierUriAlt = Telephony.Carriers.CONTENT_URI;
        
        preferApnUri = Uri.parse("content://telephony/carriers/preferapn");
        preferApnUriAlt = Uri.parse("content://telephony/carriers/preferapn2");
    }
    
    /**
     * Any value other than 1 yields 2; for example, msimcard 0 and msimcard 5 both return 2.
     */
    public int getCardType(int msimcard) {
        if (msimcard == 1) {
            return 3;
        }
        
        return 2;
    }
    
    @Override
    public boolean isSupportApnSet() {
        return false;
    }
    
    public Intent getApnSetIntent() {
        return new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
    }
    
    @Override
    public String getOperatorNumeric(int slot) {
        // Any slot other than 0 reads the property with the .2 suffix, and a missing property
        // gives the empty default rather than null.
        return slot == 0 ?
            SystemProperties.get("gsm.sim.operator.numeric", "")
            : SystemProperties.get("gsm.sim.operator.numeric.2", "");
    }
    
    public Uri getCarrierUri(int slot) {
        return slot == 0 ? carrierUri : carrierUriAlt;
    }
    
    public Uri getPreferAPNUri(int slot) {
        return slot == 0 ? preferApnUri : preferApnUriAlt;
    }
    
    public Cursor getApnCursor(Context context, int slot, String url,
            String[] projectionIn, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor cursor = null;
        ContentResolver resolver = context.getContentResolver();
        String operator;
        String apnnet = "";

        // The operator is read through the globally registered environment rather than through
        // this instance's own getOperatorNumeric.
        if (slot == 0) {
            operator = DualMainEntry.getDualEnv().getOperatorNumeric(0);
        } else {
            operator = DualMainEntry.getDualEnv().getOperatorNumeric(1);
        }

        // An operator matching none of the three codes leaves apnnet empty, and the query still
        // filters on that name.
        if ("46003".equals(operator)) {
            apnnet = "ctwap";
        } else if ("46002".equals(operator)) {
            apnnet = "cmwap";
        } else if ("46001".equals(operator)) {
            apnnet = "default,mms";
        }

        // Both values are bound as selection arguments; String.valueOf turns a null operator into
        // the text null instead of throwing.
        String where = "numeric=? and name=?";
        String[] whereArgs = new String[] { String.valueOf(operator), apnnet };
        cursor = resolver.query(Telephony.Carriers.CONTENT_URI, projectionIn, where, whereArgs, null);
        
        return cursor;
    }
    
    /**
     * Update failures are logged and swallowed, so the caller gets no signal when the preferred
     * APN was not changed.
     */
    public void setPrefApn(Context context, int slot, int nId) {
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("apn_id", nId);
        try {
            resolver.update(getPreferAPNUri(slot), values, null, null);
        } catch (Exception e) {
            Log.e("BaseDualEnv", "", e);
        }
    }
}
