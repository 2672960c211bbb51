/*
 * Tells whether the call log has a column, for writing a SIM id into call rows.
 */
package com.qihoo360.mobilesafe.dualphonesdk;

import android.content.Context;
import android.provider.CallLog;

class ColumnChecker {

    private final Context context;

    ColumnChecker(Context context) {
        this.context = context;
    }

    boolean hasColumn(String column) {
        return SimColumnHelper.hasColumns(context, CallLog.Calls.CONTENT_URI, column);
    }
}
