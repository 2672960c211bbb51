/*
 * Detects which dual-SIM scheme the device uses and records it in static state. init decrypts the
 * configuration through AssetDecryptor and loads it into a SectionParser. It then has matchSection
 * pick a section, from which it takes the package name and version, or it forces the "00"
 * fallback. matchSection runs the platform probes first and falls back to CPU and model matching
 * by priority. Every stage calls markStep, and getArriveAtLog turns those marks plus the recorded
 * device and package info into one diagnostic string. getPePackageName runs init lazily, and the
 * shared statics are updated only through synchronized setters or init itself.
 */
package com.qihoo360.mobilesafe.dualphonesdk;

import android.content.Context;
import android.os.Build;
import android.os.IBinder;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.qihoo360.mobilesafe.dual.DualMainEntry;
import com.qihoo360.mobilesafe.telephonyfactory.DualModuleImpl;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Iterator;

public class PlatformChecker {
    private static final boolean DEBUG = DualModuleImpl.DEBUG_DUAL;

    /**
     * null means init has not yet run, and getPePackageName uses that to trigger it; "00" is
     * stored whenever decryption, parsing or the Coolpad QRD check forces the fallback.
     */
    private static String pePackageName = null;

    /**
     * Stays 100000 until init parses a section version; markCrashed sets 100101.
     */
    public static int sectionVersion = 100000;

    /**
     * Each value is an index into arrivedSteps; StepValueMax (25) sizes the array at 26, and
     * indexes 0 and 24 have no constant, so those positions are never set.
     */
    public enum CheckStep {
        init(1),
        clearCrashState(2),
        checkCoolpadQRD(3),
        detectSchemeSCHEME_MT(4),
        detectSchemeSCHEME_QRD(5),
        detectSchemeSCHEME_HTC(6),
        detectSchemeSCHEME_GALAXY(7),
        IntegervalueOfFailed(8),
        decryptAssetsFailed(9),
        ExceptionOne(10),
        matchSectionMTKDouble(11),
        matchSectionMTKDefault(12),
        matchSectionSPDouble(13),
        matchSectionSPDefault(14),
        matchSectionCPUMatch(15),
        matchSectionModelMatch(16),
        matchSectionSPTryAgain(17),
        checkSp8810ForSingleCard(18),
        ExceptioncheckMTK(19),
        ExceptioncheckSPNew(20),
        ExceptiongetHardWare(21),
        MTKHasMethond(22),
        SPNewReadSuccess(23),

        StepValueMax(25),
        ;

        private final int value;
        private CheckStep(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
    }

    /**
     * Created on the first markStep call; until then getArriveAtLog leaves out the step field
     * entirely.
     */
    private static boolean[] arrivedSteps = null;
    private static String deviceInfo = null;
    private static String peNameInfo = null;

    private static synchronized void setDeviceInfo(String deviceInfo) {
        // Null arguments are ignored, so a value recorded earlier survives.
        if (deviceInfo != null)
            PlatformChecker.deviceInfo = deviceInfo;
    }

    private static synchronized void setPeName(String peName) {
        if (peName != null)
            peNameInfo = peName;
    }

    public static synchronized void markStep(CheckStep step) {
        if (arrivedSteps == null) {
            arrivedSteps = new boolean[CheckStep.StepValueMax.getValue() + 1];
            for (int i = 0; i < arrivedSteps.length; ++i) {
                arrivedSteps[i] = false;
            }
        }
        int checkStep = step.getValue();
        // Guards against any step value past the array end, which would otherwise throw.
        if (checkStep < arrivedSteps.length)
            arrivedSteps[step.getValue()] = true;
    }

    public static synchronized String getArriveAtLog() {
        // Fields are joined with ';', and a missing part is dropped instead of left blank, so
        // field positions can shift. With only init (1) and matchSectionMTKDefault (12) marked,
        // the step field is "01", ten zeros, "1", then thirteen zeros: 26 chars in all.
        String log = "1";
        if (deviceInfo != null){
            log += ";" + deviceInfo;
        }

        if(peNameInfo != null){
            log += ";" + peNameInfo;
        }

        StringBuffer buf = new StringBuffer();
        if(arrivedSteps != null) {
            for (boolean d:arrivedSteps) {
                if (d)
                    buf.append('1');
                else
                    buf.append('0');
            }
            log += ";"+buf.toString();
        }
        if (DEBUG) Log.d("PlatformChecker", "getArriveAtLog = " + log);
        return log;
    }

    public static void init(Context context) {
        SectionParser parser = new SectionParser();
        InputStream stream = null;
        String section;
        AssetDecryptor decryptor = new AssetDecryptor(context);
        try {
            stream = decryptor.open();
            // open returns null on any failure, which takes the else branch and the "00" fallback.
            if (stream != null) {
                markStep(CheckStep.init);
                parser.load(stream);
                section = matchSection(context, parser);
                if (DEBUG) android.util.Log.i("PlatformChecker", section);
                if (isCoolpadQRD(section)) {
                    markStep(CheckStep.checkCoolpadQRD);
                    // markCrashed sets pePackageName to "00" and sectionVersion to 100101, and
                    // setPeName below then records "00".
                    markCrashed(context);
                } else {
                    pePackageName = parser.value(section, "pe_pkg");
                    try {
                        // If the value is missing or not an integer, sectionVersion keeps its
                        // previous value and only the failure step is marked.
                        sectionVersion = Integer.valueOf(parser.value(section, ""));
                    } catch (Exception e) {
                        if (DEBUG) android.util.Log.e("PlatformChecker", "" + e.getMessage(), e);
                        markStep(CheckStep.IntegervalueOfFailed);
                    }
                }
            } else {
                if (DEBUG)
                    android.util.Log.e("PlatformChecker", "PlatformChecker.init sPePackagename = " + pePackageName);
                markStep(CheckStep.decryptAssetsFailed);
                pePackageName = "00";
            }
        } catch (Exception e) {
            if (DEBUG) android.util.Log.e("PlatformChecker", "PlatformChecker.init", e);
            markStep(CheckStep.ExceptionOne);
            pePackageName = "00";
        } finally {
            // The stream is closed here on every path, including after a parse exception.
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                    if (DEBUG) android.util.Log.e("PlatformChecker", "PlatformChecker.init", e);
                }
            }
            if (DEBUG)
                android.util.Log.e("PlatformChecker", "PlatformChecker.init sPePackagename = " + pePackageName);
        }
        // Runs after every path, so the diagnostic log holds the final package name, "00"
        // included.
        setPeName(pePackageName);
        if (DEBUG) android.util.Log.d("PlatformChecker", "dump pac super class, check if mixed.");
    }

    /**
     * Chooses the config section: platform probes first, then the section whose
     * CPU or model matches with the lowest priority value.
     */
    private static String matchSection(Context context, SectionParser parser) {
        String section = "default";
        int mtkGemini = checkMtkGemini(context);
        // The probes run in a fixed order, and the first one with a definite answer decides the
        // section; UnKnownCondition (0) falls through. The DetectResult codes reuse 1 and 2, so
        // each comparison is meaningful only against the probe that produced it.
        if (mtkGemini == DetectResult.DoubleMtk) {
            markStep(CheckStep.matchSectionMTKDouble);
            return "";
        } else if (mtkGemini == DetectResult.NotDoubleMtk) {
            markStep(CheckStep.matchSectionMTKDefault);
            return "default";
        }

        int spNew = checkSpNew();
        if (spNew == DetectResult.DoubleSp) {
            markStep(CheckStep.matchSectionSPDouble);
            return "";
        } else if (spNew == DetectResult.NotDoubleSp){
            markStep(CheckStep.matchSectionSPDefault);
            return "default";
        }

        int mtkNetwork = checkMtkNetwork(context);
        if (mtkNetwork == DetectResult.DoubleMtkNetwork) {
            return "";
        } else if(mtkNetwork == DetectResult.NotDoubleMtkNetwork) {
            return "default";
        }



        String model = Build.MODEL;
        String mainCPU = getHardware();

        // Recorded as "cpu;model" for getArriveAtLog, even when the CPU read fails and gives "".
        setDeviceInfo(mainCPU +";"+model);

        Iterator<String> keys = parser.keys();
        if (keys != null) {
            // A candidate replaces the current choice only with a strictly lower priority, so on a
            // tie the key seen first wins. A missing or unparsable priority becomes
            // Integer.MAX_VALUE, which never beats the starting value. For example, a CPU match
            // with priority 5 followed by a model match with priority 3 ends on the second key.
            int targetPriority = Integer.MAX_VALUE;
            while (keys.hasNext()) {
                String key = keys.next();
                String cpu = parser.value(key, "match_cpu");
                if (!TextUtils.isEmpty(cpu) && !TextUtils.isEmpty(mainCPU)) {
                    // The list is split on commas without trimming, while mainCPU is already
                    // trimmed and lowercased, so an entry written as " mt6577" never matches
                    // "mt6577".
                    for (String cpuStr : cpu.split(",")) {
                        if (mainCPU.equalsIgnoreCase(cpuStr)) {
                            int priority;
                            try {
                                priority = Integer.valueOf(parser.value(key, "priority"));
                            } catch (Exception e) {
                                if (DEBUG) android.util.Log.e("PlatformChecker", "PlatformChecker.matchSection", e);
                                priority = Integer.MAX_VALUE;
                            }
                            if (targetPriority > priority) {
                                markStep(CheckStep.matchSectionCPUMatch);
                                section = key;
                                targetPriority = priority;
                            }
                        }
                    }
                }
                String deviceModel = parser.value(key, "match_model");
                if (!TextUtils.isEmpty(deviceModel) && !TextUtils.isEmpty(model)) {
                    for (String deviceModelStr : deviceModel.split(",")) {
                        if (model.equalsIgnoreCase(deviceModelStr)) {
                            int priority;
                            try {
                                priority = Integer.valueOf(parser.value(key, "priority"));
                            } catch (Exception e) {
                                if (DEBUG) android.util.Log.e("PlatformChecker", "PlatformChecker.matchSection", e);
                                priority = Integer.MAX_VALUE;
                            }
                            if (targetPriority > priority) {
                                markStep(CheckStep.matchSectionModelMatch);
                                section = key;
                                targetPriority = priority;
                            }
                        }
                    }
                }
            }
        }

        if ( section.equals("default") ) {
            // When nothing matched, SlotDetector chooses the section through slotName, and the
            // detected slot is kept in SlotDetector.lastSlot for later use.
            SlotDetector detector = new SlotDetector(context);
            byte defaultSlot = detector.detectSlot();
            section = detector.slotName(defaultSlot);
            SlotDetector.lastSlot = defaultSlot;
        } else if ("".equals(section)) {
            markStep(CheckStep.matchSectionSPTryAgain);
            // If isSingleCardSp holds, the match is reverted to "default" and the step records it.
            boolean single8810 = isSingleCardSp(section);
            if (single8810) {
                markStep(CheckStep.checkSp8810ForSingleCard);
                section = "default";
            }
        }
        return section;
    }

    private static boolean isCoolpadQRD(String section){
        return "".equals(section)&&"Coolpad".equals(SystemProperties.get("ro.product.brand"));
    }
    private static boolean isSingleCardSp(String section){
        return "".equals(SystemProperties.get("ro.msms.phone_count"));
    }
    private static int checkMtkGemini(Context context) {
        /*
         * check two-card by telephonymanager method
		 */
        TelephonyManager manager = (TelephonyManager) DualMainEntry.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        try {
            // getDeclaredMethod throws when either method is absent, which marks ExceptioncheckMTK
            // and returns UnKnownCondition.
            Method listenGemini = manager.getClass().getDeclaredMethod("listenGemini", new Class[]{PhoneStateListener.class, int.class, int.class});
            Method getDeviceIdGemini = manager.getClass().getDeclaredMethod("getDeviceIdGemini", new Class[]{int.class});
            if (listenGemini != null && getDeviceIdGemini != null) {
                markStep(CheckStep.MTKHasMethond);
                String mtkgeminiSupport = SystemProperties.get("ro.mediatek.gemini_support");
                // Boolean.parseBoolean is true only for "true" in any case, so an unset property
                // gives NotDoubleMtk.
                if (Boolean.parseBoolean(mtkgeminiSupport)) {
                    return DetectResult.DoubleMtk;

                }else{
                    return DetectResult.NotDoubleMtk;
                }
            }
        } catch (Exception e) {
            markStep(CheckStep.ExceptioncheckMTK);
        }
        return DetectResult.UnKnownCondition;
    }

    interface DetectResult{
        int UnKnownCondition = 0;
        int NotDoubleMtk =  1;
        int DoubleMtk =  2;
        int NotDoubleSp = 1;
        int DoubleSp = 2;
        int DoubleMtkNetwork = 2;
        int NotDoubleMtkNetwork = 1;
    }

    private static int checkSpNew(){
        int res = DetectResult.UnKnownCondition;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/sys/class/mach_class/mach_dev"));
            // A null line from an empty file also takes this branch, since equalsIgnoreCase(null)
            // is false. The result is NotDoubleSp only when ro.msms.phone_count is set, and
            // otherwise stays UnKnownCondition. A missing file throws and leaves it unknown.
            if (!"".equalsIgnoreCase(reader.readLine())) {
                markStep(CheckStep.SPNewReadSuccess);
                if(!TextUtils.isEmpty(SystemProperties.get("ro.msms.phone_count"))){
                    res = DetectResult.NotDoubleSp;
                }
            } else {
                res = DetectResult.DoubleSp;
            }
        } catch (Exception e) {
            markStep(CheckStep.ExceptioncheckSPNew);
        } finally {
            try {
                if (null != reader) {
                    reader.close();
                }
            } catch (IOException e) {

            }
        }

        return res;
    }

    public static String getHardware() {
        BufferedReader cpureader = null;
        String mainCPU = "";
        try {
            cpureader = new BufferedReader(new FileReader("/proc/cpuinfo"));
            String s = null;
            // The first line that contains "hardware" and a colon wins, matched on lowercased
            // text; a matching line without a colon is skipped and the search goes on.
            // "Hardware\t: MT6589" gives "mt6589". Only the text up to any second colon is kept,
            // and "" is returned when nothing is found or reading fails.
            while ((s = cpureader.readLine()) != null) {
                s = s.toLowerCase();
                if (!s.contains("hardware")) {
                    continue;
                } else {
                    String[] result = s.split(":");
                    if (result != null && result.length >= 2) {
                        mainCPU = result[1].toLowerCase().trim();
                        break;
                    }
                }
            }
        } catch (Exception e) {
            if (DEBUG) android.util.Log.w("PlatformChecker", "read cpu info file exception : ", e);
            markStep(CheckStep.ExceptiongetHardWare);
        } finally {
            if (cpureader != null) {
                try {
                    cpureader.close();
                } catch (IOException e) {
                    if (DEBUG) android.util.Log.w("PlatformChecker", "close cpu info file exception : ", e);
                }
            }
        }
        return mainCPU;
    }

    public static String getPePackageName(Context context,boolean refresh) {
        // refresh forces a fresh init even when a name is cached.
        if (pePackageName == null || refresh) {
            init(context);
        }
        return pePackageName;
    }

    public static void markCrashed(Context context) {
        if (DEBUG) android.util.Log.e("PlatformChecker", "crash old sPePackagename =" + pePackageName);
        sectionVersion = 100101;
        pePackageName = "00";
    }


    private static int checkMtkNetwork(Context context) {
        try {
            // A missing MediaTek stub class throws and ends in UnKnownCondition; if the "phoneEx"
            // service is absent, asInterface yields null and the method returns early.
            Class<?> stubClass = Class.forName("com.mediatek.common.telephony.ITelephonyEx$Stub");
            IBinder service = ServiceManager.checkService("phoneEx");
            Method asInterface = stubClass.getMethod("asInterface", new Class[]{IBinder.class});
            Object telephonyEx = asInterface.invoke(null, service);
            if (telephonyEx == null) {
                return DetectResult.UnKnownCondition;
            }
            Method getDataStateGemini = telephonyEx.getClass().getDeclaredMethod("getDataStateGemini", new Class[]{int.class});
            Method getSubscriberId = telephonyEx.getClass().getDeclaredMethod("getSubscriberId", new Class[]{int.class});
            if (getDataStateGemini != null && getSubscriberId != null) {
                TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                Method getNetworkTypeGemini = manager.getClass().getDeclaredMethod("getNetworkTypeGemini", new Class[] {int.class});
                if (getNetworkTypeGemini != null) {
                    String mtkgeminiSupport = SystemProperties.get("ro.mediatek.gemini_support");
                    // Gemini support with a matching brand gives DoubleMtkNetwork, and an empty
                    // brand or any other brand falls through to UnKnownCondition. When the
                    // property is not "true" the result is NotDoubleMtkNetwork.
                    if (Boolean.parseBoolean(mtkgeminiSupport)) {
                        String brand = SystemProperties.get("ro.product.brand");
                        if (TextUtils.isEmpty(brand)) {
                            return DetectResult.UnKnownCondition;
                        }else {
                            if ("".equals(brand.toLowerCase().trim())) {
                                return DetectResult.DoubleMtkNetwork;
                            }
                        }
                    }else{
                        return DetectResult.NotDoubleMtkNetwork;
                    }
                }
            }
        } catch (Exception e) {

        }
        return DetectResult.UnKnownCondition;
    }
}
