package com.qihoo360.mobilesafe.dualphonesdk;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.qihoo360.mobilesafe.dual.base.BaseDualTelephony;

public class SimColumnHelper {
    
    static private Context appContext;
    static private SimColumnHelper instance;


    public static synchronized SimColumnHelper getInstance(Context context){
        if(instance != null){
            return instance;
        }
        // appContext must be set before construction, because the base constructor, which every
        // subclass constructor runs, queries the SMS provider with it.
        appContext = context;
        if(DeviceMatcher.isModel("GT-I9152", "SM-G9009D", "SM-G9008W", "SM-G7106")){
            instance = new SimColumnHelper.SimSlotColumnHelper();
        }else if(DeviceMatcher.isModel("GT-I8558")) {
        	instance = new SubIdColumnHelper();
        }else {
            instance = new SimColumnHelper();
        }
        return instance;
    }
    
    /**
     * Stays the default when neither probe finds a column.
     */
    private String simColumn = "phonetype";
    
    private SimColumnHelper() {

        // sim_slot takes precedence when both columns exist.
        if (hasColumns(appContext, Uri.parse("content://sms"), "sim_slot")) {

            simColumn = "sim_slot";
        } else if (hasColumns(appContext, Uri.parse("content://sms"), "phonetype")) {

            simColumn = "phonetype";
        }
    }
    
    public String getSimColumn() {
        return simColumn;
    }
    
    /**
     * In the base variant the call-log column and the call intent extra share the name simnum.
     */
    public String getSimNumColumn() {
        return "simnum";
    }
    
    public String getSimExtraKey() {
        return "simnum";
    }
    
    public String getFormatExtraKey() {
        return "format";
    }
    
    public int mapSimIdForRead(BaseDualTelephony.SysIdType sysIdType, int simId) {
        return simId;
    }
    
    public int mapSimIdForWrite(BaseDualTelephony.SysIdType sysIdType, int simId) {
        return simId;
    }
    
    /**
     * Queries every row with a null projection only to read the column names. It returns true when
     * each requested name is found among them; for example, asking for sim_slot against _id and
     * sim_slot gives one found out of one, so the result is true. An empty column list matches any
     * non-null cursor, and any exception gives false.
     */
    public static boolean hasColumns(Context context, Uri uri, String... columns) {
        final int requestedCount = columns.length;
        try {
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                int count = cursor.getColumnCount();
                int totalFound = 0;
                for (int i = 0; i < requestedCount; i++) {
                    for (int j = 0; j < count; j++) {
                        if (cursor.getColumnName(j).equals(columns[i])) {
                            totalFound++;
                            break;
                        }
                    }
                }
                if (totalFound == requestedCount) {
                    cursor.close();
                    return true;
                }
            }
            cursor.close();
        } catch (Exception e) {// Treated as missing columns.

        }
        return false;
    }
    
    /**
     * Variant that uses sim_id for both SMS and call rows, simId as the call extra and
     * subscription as the format extra.
     */
    static class SubIdColumnHelper extends SimColumnHelper {
        
        private SubIdColumnHelper() {
        }
        
        @Override
        public String getSimColumn() {
            return "sim_id";
        }
        
        @Override
        public String getFormatExtraKey() {
            return "subscription";
        }
        
        
        @Override
        public String getSimNumColumn() {
            return "sim_id";
        }
        
        @Override
        public String getSimExtraKey() {
            return "simId";
        }
        
    }

    /**
     * Variant where SMS rows use sim_slot, call rows use sim_id, and both the call and format
     * extras are read from simSlot.
     */
    static class SimSlotColumnHelper extends SimColumnHelper {

        private SimSlotColumnHelper() {
        }
        
        @Override
        public String getSimColumn() {
            return "sim_slot";
        }
        
        @Override
        public String getSimNumColumn() {
            return "sim_id";
        }
        
        @Override
        public String getSimExtraKey() {
            return "simSlot";
        }
        
        @Override
        public String getFormatExtraKey() {
            return "simSlot";
        }
    }
}
