package com.qihoo360.mobilesafe.telephonyfactory;

public class DualModuleImpl {

    /**
     * Turns on the dual-SIM modules' debug logging.
     */
    public static final boolean DEBUG_DUAL = false;
}
