/*
 * Tells whether this phone is one of the named models, by Build.MODEL.
 */
package com.qihoo360.mobilesafe.dualphonesdk;

import android.os.Build;

public class DeviceMatcher {

    public static boolean isModel(String... models) {
        return matches(models);
    }

    public static boolean matches(String... models) {
        for (String model : models) {
            if (model.equals(Build.MODEL)) {
                return true;
            }
        }
        return false;
    }
}
