/*
 * Tests the ApnDualEnv that DualMainEntry.init creates, along with the device checks next to it.
 * APN queries and preferred-APN writes go to a recording provider borrowed from
 * DualTelephonyImplTest and registered under the "telephony" authority; its static fields hold the
 * last selection args, URI and values. Operator numbers come from system properties overridden per
 * case. Model, manufacturer and brand are set through ShadowBuild.
 */
package com.qihoo360.mobilesafe.dualphonesdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.htc.telephony.HtcTelephonyManager;
import com.qihoo360.mobilesafe.dual.DualMainEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * The environment: APN data per slot, and the device lists and detectors.
 */
@RunWith(RobolectricTestRunner.class)
public class ApnDualEnvTest {

    private Application app;
    private ApnDualEnv env;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        DualMainEntry.init(app);
        // The cast relies on init building an ApnDualEnv every time.
        env = (ApnDualEnv) DualMainEntry.getDualEnv();
    }

    @Test
    public void apnCursorAsksForTheSlotOperatorsApn() {
        Robolectric.setupContentProvider(DualTelephonyImplTest.Columns.class, "telephony");
        // lastArgs is reset so that a value left by another test cannot satisfy the first
        // comparison.
        DualTelephonyImplTest.Columns.lastArgs = null;
        // Each pair is an operator numeric and the selection args expected for it; the last
        // operator, "46099", expects an empty APN string.
        String[][] expected = {{"46003", "ctwap"}, {"46002", "cmwap"}, {"46001", "default,mms"}, {"46099", ""}};
        for (String[] operatorAndApn : expected) {
            // Slot 1 takes its operator from the property ending in ".2"; for example, "46003" is
            // expected to query with the args {"46003", "ctwap"}.
            ShadowSystemProperties.override("gsm.sim.operator.numeric.2", operatorAndApn[0]);
            env.getApnCursor(app, 1, null, new String[] {"_id"}, null, null, null);
            assertArrayEquals(operatorAndApn, DualTelephonyImplTest.Columns.lastArgs);
        }
        // Slot 0 reads the unsuffixed property, and the same operator gives the same args that
        // slot 1 gave.
        ShadowSystemProperties.override("gsm.sim.operator.numeric", "46003");
        assertEquals("46003", env.getOperatorNumeric(0));
        env.getApnCursor(app, 0, null, new String[] {"_id"}, null, null, null);
        assertArrayEquals(expected[0], DualTelephonyImplTest.Columns.lastArgs);
    }

    @Test
    public void preferredApnIsWrittenToTheSlotsUri() {
        Robolectric.setupContentProvider(DualTelephonyImplTest.Columns.class, "telephony");
        // Slot 1 writes to preferapn2 and slot 0 to preferapn, with the chosen id stored as
        // "apn_id".
        env.setPrefApn(app, 1, 7);
        assertEquals(Uri.parse("content://telephony/carriers/preferapn2"), DualTelephonyImplTest.Columns.lastUri);
        assertEquals(Integer.valueOf(7), DualTelephonyImplTest.Columns.lastValues.getAsInteger("apn_id"));
        env.setPrefApn(app, 0, 3);
        assertEquals(Uri.parse("content://telephony/carriers/preferapn"), DualTelephonyImplTest.Columns.lastUri);
        assertEquals(3, env.getCardType(1));
        assertEquals(2, env.getCardType(0));
    }

    @Test
    public void whitelistsMatchModelsAndBrands() {
        // Each check changes one field and sets the field checked before it back to "other", so a
        // match can come only from the field just set.
        ShadowBuild.setModel("Coolpad 9070");
        assertFalse(DeviceWhitelist.isExcludedCoolpad());
        ShadowBuild.setModel("Coolpad 7019");
        assertTrue(DeviceWhitelist.isExcludedCoolpad());
        assertFalse(DeviceWhitelist.isExcludedCoolpadExtended());
        assertFalse(DeviceWhitelist.isSdkOrMatched());
        assertFalse(DeviceWhitelist.isLenovoOrCoolpad(app));
        ShadowBuild.setModel("Lenovo K910");
        assertTrue(DeviceWhitelist.isLenovoOrCoolpad(app));
        ShadowBuild.setModel("other");
        ShadowBuild.setManufacturer("LENOVO");
        assertTrue(DeviceWhitelist.isLenovoOrCoolpad(app));
        ShadowBuild.setManufacturer("other");
        ShadowBuild.setBrand("Coolpad");
        assertTrue(DeviceWhitelist.isLenovoOrCoolpad(app));
    }

    @Test
    public void htcDetectorAsksTheHtcManager() {
        HtcTelephonyManager htc = new HtcTelephonyManager(app);
        ((ShadowContextImpl) Shadow.extract(app.getBaseContext())).setSystemService(Context.TELEPHONY_SERVICE, htc);
        // The test expects the padded, upper-case manufacturer value to be accepted. A phone count
        // of 2 gives 1, a count of 1 gives 2, and another manufacturer gives -1.
        ShadowSystemProperties.override("ro.product.manufacturer", " HTC ");
        shadowOf(htc).setPhoneCount(2);
        assertEquals(1, new HtcDualSimDetector().getDualSimType(app));
        shadowOf(htc).setPhoneCount(1);
        assertEquals(2, new HtcDualSimDetector().getDualSimType(app));
        ShadowSystemProperties.override("ro.product.manufacturer", "samsung");
        assertEquals(-1, new HtcDualSimDetector().getDualSimType(app));

        // With a plain TelephonyManager in place of the HTC manager, even a matching manufacturer
        // gives -1.
        ShadowSystemProperties.override("ro.product.manufacturer", "htc");
        ((ShadowContextImpl) Shadow.extract(app.getBaseContext()))
                .setSystemService(Context.TELEPHONY_SERVICE, new TelephonyManager(app));
        assertEquals(-1, new HtcDualSimDetector().getDualSimType(app));
    }
}
