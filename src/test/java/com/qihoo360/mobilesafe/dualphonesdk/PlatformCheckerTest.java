/*
 * Checks PlatformChecker's platform detection, its arrive-at step log and crash marking, and
 * ConfigStreams' choice between an app file and a bundled asset. setUp nulls four cached static
 * fields and sets sectionVersion to 100000, so each test starts unchecked. stepsLog builds the
 * expected log, and writeFile puts config files in the app's private files directory, where the
 * code under test looks for them.
 */
package com.qihoo360.mobilesafe.dualphonesdk;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ApkAssets;
import android.content.res.AssetManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlatformCheckerTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        for (String field : new String[] {"pePackageName", "arrivedSteps", "deviceInfo", "peNameInfo"}) {
            ReflectionHelpers.setStaticField(PlatformChecker.class, field, null);
        }
        PlatformChecker.sectionVersion = 100000;
    }

    /** The arrive-at log with the given steps marked. */
    private static String stepsLog(int... steps) {
        // The array has one slot per step value up to StepValueMax, so a step's value is its
        // index. For example, step value 3 turns the fourth mark after "1;00;" into '1'.
        char[] marks = new char[PlatformChecker.CheckStep.StepValueMax.getValue() + 1];
        java.util.Arrays.fill(marks, '0');
        for (int step : steps) {
            marks[step] = '1';
        }
        return "1;00;" + new String(marks);
    }

    private void writeFile(String name, byte[] content) throws Exception {
        OutputStream out = app.openFileOutput(name, Context.MODE_PRIVATE);
        out.write(content);
        out.close();
    }

    @Test
    public void withoutAConfigThePlatformIsUnknown() {
        assertEquals("00", PlatformChecker.getPePackageName(app, false));
        // With no config file, only decryptAssetsFailed is marked, and the package name stays
        // "00".
        assertEquals(stepsLog(PlatformChecker.CheckStep.decryptAssetsFailed.getValue()),
                PlatformChecker.getArriveAtLog());

        PlatformChecker.markCrashed(app);
        // Marking a crash raises sectionVersion from 100000 to 100101, and detection still answers
        // "00".
        assertEquals(100101, PlatformChecker.sectionVersion);
        assertEquals("00", PlatformChecker.getPePackageName(app, false));
    }

    @Test
    public void aConfigThatCannotBeDecryptedLeavesThePlatformUnknown() throws Exception {
        // A short file that cannot be decrypted, so init marks init and ExceptionOne and nothing
        // more.
        writeFile("adaption_platform_v2.dat", new byte[] {0, 0, 0, 1, 42, 42, 42, 42, 42, 42, 42, 42});
        PlatformChecker.init(app);
        assertEquals("00", PlatformChecker.getPePackageName(app, false));
        assertEquals(stepsLog(PlatformChecker.CheckStep.init.getValue(), PlatformChecker.CheckStep.ExceptionOne.getValue()),
                PlatformChecker.getArriveAtLog());
    }

    @Test
    public void hardwareIsReadWithoutFailing() {
        String hardware = PlatformChecker.getHardware();
        // The hardware string comes back already lowercased and trimmed.
        assertEquals(hardware.toLowerCase().trim(), hardware);
        // No step marked, ExceptiongetHardWare included.
        assertEquals("1", PlatformChecker.getArriveAtLog());
    }

    @Test
    public void configStreamTakesTheNewerOfFileAndAsset() throws Exception {
        // A temporary apk holds platform.dat and its timestamp (5) under assets/, and the wrapped
        // context serves it as the asset source.
        File apk = File.createTempFile("assets", ".apk");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
        zip.putNextEntry(new ZipEntry("assets/platform.dat"));
        zip.write("asset\n".getBytes());
        zip.putNextEntry(new ZipEntry("assets/platform.dat.timestamp"));
        zip.write("5\n".getBytes());
        zip.close();
        final AssetManager assets = new AssetManager.Builder().addApkAssets(ApkAssets.loadFromPath(apk.getPath())).build();
        Context context = new ContextWrapper(app) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
        assertEquals("asset", firstLine(ConfigStreams.open(context, "platform.dat")));
        writeFile("platform.dat", "file\n".getBytes());
        writeFile("platform.dat.timestamp", "4\n".getBytes());
        // The file's timestamp 4 is older than the asset's 5, so the asset is read.
        assertEquals("asset", firstLine(ConfigStreams.open(context, "platform.dat")));
        writeFile("platform.dat.timestamp", "5\n".getBytes());
        // With equal timestamps of 5 the file wins, so ties go to the file. A name found in
        // neither place gives null.
        assertEquals("file", firstLine(ConfigStreams.open(context, "platform.dat")));
        assertEquals(null, ConfigStreams.open(context, "missing.dat"));
    }

    private static String firstLine(InputStream stream) throws Exception {
        return new BufferedReader(new InputStreamReader(stream)).readLine();
    }
}
