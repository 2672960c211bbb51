/*
 * Checks that DualMainEntry.init picks its telephony from the "phone2" service. While nothing is
 * registered there it builds DualTelephonyImpl, and once a SecondaryTelephonyManager is registered
 * it builds DualPhoneCardManager. The test then checks which radio fills each position of the card
 * list, telling the radios apart by subscriber id.
 */
package com.qihoo360.mobilesafe.dual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.telephony.TelephonyManager;

import com.motorola.telephony.SecondaryTelephonyManager;
import com.qihoo360.mobilesafe.dualphonesdk.DualPhoneCardManager;
import com.qihoo360.mobilesafe.dualphonesdk.DualTelephonyImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

@RunWith(RobolectricTestRunner.class)
public class DualMainEntryTest {

    @Test
    public void initPicksTelephonyForThePhone() {
        Application app = RuntimeEnvironment.getApplication();
        DualMainEntry.init(app);
        assertTrue(DualMainEntry.getDualTelephony() instanceof DualTelephonyImpl);

        // The card list is static, so it is cleared before the second init; otherwise cards left
        // from an earlier run could sit at positions 0 and 1.
        DualPhoneCardManager.phoneCardsList.clear();
        SecondaryTelephonyManager secondary = new SecondaryTelephonyManager(app);
        ((ShadowContextImpl) Shadow.extract(app.getBaseContext())).setSystemService("phone2", secondary);
        shadowOf(app.getSystemService(TelephonyManager.class)).setSubscriberId("gsm");
        // Only the second radio is CDMA, and its card is expected at position 0 although it is not
        // the default radio.
        shadowOf(secondary).setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        shadowOf(secondary).setSubscriberId("cdma");
        DualMainEntry.init(app);
        assertTrue(DualMainEntry.getDualTelephony() instanceof DualPhoneCardManager);
        assertEquals("cdma", DualMainEntry.getPhoneCard(app, 0).getIMSI());
        assertEquals("gsm", DualMainEntry.getPhoneCard(app, 1).getIMSI());
    }
}
