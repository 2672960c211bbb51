/*
 * Handler that, on a message whose what is 1, replays the call states stored in the tracker's
 * callStates array for slots 0 and 1 to the DualPhoneStateListener carried in msg.obj.
 */
package com.qihoo360.mobilesafe.dualphonesdk;

import android.os.Handler;
import android.os.Message;

import com.qihoo360.mobilesafe.dual.base.DualPhoneStateListener;

class CallStateHandler extends Handler {
    
    final CallStateTracker telephonyHost;
    
    CallStateHandler(CallStateTracker telephonyHost) {
        this.telephonyHost = telephonyHost;
    }
    
    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 1) {
            // Messages with other what values are ignored, and msg.obj must hold a
            // DualPhoneStateListener or the cast fails.
            DualPhoneStateListener l = (DualPhoneStateListener) msg.obj;
            l.onCallStateChanged(telephonyHost.callStates[0], "", 0);
            l.onCallStateChanged(telephonyHost.callStates[1], "", 1);
        }
    }
}
