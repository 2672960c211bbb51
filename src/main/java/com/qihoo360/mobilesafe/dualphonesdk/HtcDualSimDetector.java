/*
 * Classifies dual-SIM support when ro.product.manufacturer matches the name checked here, ignoring
 * case and surrounding spaces. It uses reflection to require that TelephonyManager's runtime class
 * declares dualGSMPhoneEnable, getDeviceIdExt(int) and dualPhoneEnable, and then returns 1 if
 * dualPhoneEnable() is true and 2 if it is false. Any other manufacturer, an empty property, a
 * missing method or a failed reflective call returns -1, with the exception printed.
 */
package com.qihoo360.mobilesafe.dualphonesdk;

import android.content.Context;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class HtcDualSimDetector extends DualSimDetector {
	@Override
	public int getDualSimType(Context context) {
		String manufacturer = SystemProperties.get("ro.product.manufacturer");
		if (TextUtils.isEmpty(manufacturer)) {
			return -1;
		}

		if ("htc".equals(manufacturer.toLowerCase().trim())) {
			try {
				TelephonyManager telephonyManager = (TelephonyManager) context
						.getApplicationContext().getSystemService(
								Context.TELEPHONY_SERVICE);
				// getDeclaredMethod sees only methods declared on this runtime class, not
				// inherited ones, so the check depends on the concrete TelephonyManager class.
				Class tmCls = telephonyManager.getClass();
				Method isSupportMethod = tmCls
						.getDeclaredMethod("dualGSMPhoneEnable");
				if (isSupportMethod == null) {
					return -1;
				}

				isSupportMethod = tmCls.getDeclaredMethod("getDeviceIdExt",
						int.class);
				if (isSupportMethod == null) {
					return -1;
				}

				isSupportMethod = tmCls.getDeclaredMethod("dualPhoneEnable");
				if (isSupportMethod == null) {
					return -1;
				}

				boolean invokeResult = (Boolean) isSupportMethod
						.invoke(telephonyManager);
				if (invokeResult) {
					return 1;
				} else {
					return 2;
				}
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return -1;
	}
}
