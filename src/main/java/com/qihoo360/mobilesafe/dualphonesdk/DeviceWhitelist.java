/*
 * Static device predicates built from Build fields, from model lists handed to DeviceMatcher, and
 * from the dual scheme id reported by DualMainEntry. The two "excluded" checks return the negation
 * of DeviceMatcher.matches over their lists, so they are true only when none of the listed entries
 * match.
 */
package com.qihoo360.mobilesafe.dualphonesdk;

import android.content.Context;
import android.os.Build;

import com.qihoo360.mobilesafe.dual.DualMainEntry;

public class DeviceWhitelist {

    public static boolean isExcludedCoolpad()
    {
        return !DeviceMatcher.matches("7260",
                "","5832",	"Coolpad 9070",	"Coolpad 9970",	"Coolpad 7269",
                "Coolpad 7236",	"Coolpad 9150",	"Coolpad8198T",	"",	
                "","Coolpad 9190L"
                );
    }
    
    public static boolean isExcludedCoolpadExtended()
    {
        return !DeviceMatcher.matches("7260","","","5832",
                "Coolpad 9070",	"Coolpad 9970",	"Coolpad 7269",	"","Coolpad 7236",	"",
                "Coolpad 7019","","Coolpad 9150","Coolpad8198T","","","Coolpad 9190L");

    }

    /**
     * @return always true
     */
    public static boolean isSupported(){
        return true;
    }
    
    public static boolean isLenovoOrCoolpad(Context context) {

    	// && binds tighter than ||, so the Lenovo manufacturer test joins only the scheme-id test.
    	// The brand comparison is case-sensitive, while the manufacturer comparison ignores case.
    	return ("Coolpad".equals(Build.BRAND)
                || DeviceMatcher.matches(
                "Lenovo P700", "Lenovo S890","Lenovo A750e","Lenovo K910"
                )
    			|| "lenovo".equalsIgnoreCase(Build.MANUFACTURER) && DualMainEntry.getDualSchemeId().contains(""));
    }

    public static boolean isSdkOrMatched(){
        // Parsed as first match OR (second match AND API level at least JELLY_BEAN_MR2), so the
        // SDK floor constrains only the second list.
        return DeviceMatcher.matches("", "", "") || DeviceMatcher.matches("") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }



}
