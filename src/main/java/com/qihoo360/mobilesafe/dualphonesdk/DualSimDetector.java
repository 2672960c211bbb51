/*
 * Tells a phone's kind of dual-SIM support; each maker's detector answers -1 for phones it does
 * not know.
 */
package com.qihoo360.mobilesafe.dualphonesdk;

import android.content.Context;

public abstract class DualSimDetector {

    public abstract int getDualSimType(Context context);
}
