/*
 * Example host on Robolectric's phone: it does the host's part only (the "phone2" second radio,
 * each radio's phone type, SIM state and subscriber id), then starts the library and prints what
 * it answers. Run it with: mvn -q test -Dtest=DualSimExample
 */
package com.qihoo360.mobilesafe.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.telephony.TelephonyManager;

import com.motorola.telephony.SecondaryTelephonyManager;
import com.qihoo360.mobilesafe.dual.DualMainEntry;
import com.qihoo360.mobilesafe.dual.base.BaseDualPhone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadow.api.Shadow;

/**
 * Runs under Robolectric, so the Application, its system services and the telephony shadows below
 * are simulated and can be set before the library starts.
 */
@RunWith(RobolectricTestRunner.class)
public class DualSimExample {

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().targetSdkVersion = 22;

        TelephonyManager primary = app.getSystemService(TelephonyManager.class);
        // The SecondaryTelephonyManager is registered under "phone2" before init, because init
        // checks that service's type to choose DualPhoneCardManager; without it, the library would
        // build DualTelephonyImpl.
        SecondaryTelephonyManager secondary = new SecondaryTelephonyManager(app);
        ((ShadowContextImpl) Shadow.extract(app.getBaseContext())).setSystemService("phone2", secondary);
        // The two radios get different phone types, SIM states and subscriber ids, so each printed
        // slot line shows which radio answers for that slot.
        shadowOf(primary).setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        shadowOf(primary).setSimState(0, TelephonyManager.SIM_STATE_READY);
        shadowOf(primary).setSubscriberId("460031234567890");
        shadowOf(secondary).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        shadowOf(secondary).setSimState(1, TelephonyManager.SIM_STATE_ABSENT);
        shadowOf(secondary).setSubscriberId("460020987654321");

        // init comes after every shadow is set, since it builds the telephony from the services as
        // they stand at that call.
        DualMainEntry.init(app);

        System.out.println("telephony: " + DualMainEntry.getDualTelephony().getClass().getSimpleName());
        // getPhoneCard indexes the telephony's card list, so this loop needs that list to hold at
        // least two cards.
        for (int slot = 0; slot < 2; slot++) {
            BaseDualPhone card = DualMainEntry.getPhoneCard(app, slot);
            System.out.println("slot " + slot + ": " + card.getClass().getSimpleName() + ", IMSI " + card.getIMSI()
                    + ", SIM state " + card.getCardState() + ", available " + card.isAvailable());
        }
        System.out.println("net card: " + DualMainEntry.getDualTelephony().getCurrentNetCard(app));
    }
}
