/*
 * Static helpers for reading configuration and process data. open picks between an app-private
 * file and a packaged asset of the same name by comparing their companion ".timestamp" files, and
 * prefers the private copy on a tie. readCmdline reports the current process command line, and
 * digest hashes a byte array. Each reader swallows its own exceptions and reports failure as null
 * or 0.
 */
package com.qihoo360.mobilesafe.dualphonesdk;

import android.content.Context;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ConfigStreams {
    public static String readCmdline() {
        String l = null;
        BufferedReader reader = null;
        try{
            // The first line of the file is kept; trim also strips trailing NUL separators, since
            // it removes every char up to U+0020. The result is null when the file can't be read.
            reader = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/self/cmdline")));//open the file "/proc/self/cmdline",not "cmdline".
            l = reader.readLine();
            l = l != null ? l.trim() : l;
        }catch(Exception e){

        }finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e) {

            }
        }
        return l;
    }
    public static InputStream open(Context context,String key){
        InputStream stream = null;
        long ftimestamp = fileTimestamp(context, key);
        long atimestamp = assetTimestamp(context, key);
        // A missing timestamp reads as 0, so with no timestamp files at all the private file is
        // tried first (0 >= 0). With file 5 and asset 7 only the asset is opened. If the preferred
        // source fails the asset is tried, and null means both failed.
        if(ftimestamp >= atimestamp){
            try{
                stream = context.openFileInput(key);
            }catch(Exception e){
            }
        }
        if(null == stream)
            try{
                stream = context.getAssets().open(key);
            }catch(Exception e){
            }
        return stream;
    }

    public static long fileTimestamp(Context context,String key)
    {
        InputStream stream = null;
        try
        {
            stream = context.openFileInput(key + ".timestamp");
        }catch (Exception e){
        }
        // Returns 0 when "<key>.timestamp" is absent from the app's private files.
        return stream == null ? 0 : readTimestamp(stream);
    }
    public static long assetTimestamp(Context context,String key)
    {
        InputStream stream = null;
        try
        {
            stream = context.getAssets().open(key + ".timestamp");
        }catch (Exception e){
        }
        return stream == null ? 0 : readTimestamp(stream);
    }
    private static long readTimestamp(InputStream stream)
    {
        DataInputStream dataStream	= null;
        long timestamp = 0;
        try
        {
            dataStream = new DataInputStream(stream);
            String l = dataStream.readLine();
            // Only the first line is read; a missing or non-numeric line leaves the timestamp at
            // 0. Both streams are closed in either case.
            timestamp = Long.parseLong(l);
        }catch (Exception e)
        {
        }
        finally
        {
            try
            {
                if(dataStream != null)
                {
                    dataStream.close();
                }
                if(stream != null)
                {
                    stream.close();
                }
            }catch (Exception e)
            {

            }
        }
        return timestamp;
    }

    public static byte[] digest(byte[] data) {
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // The result is null when the named algorithm is unavailable, after its stack trace is
        // printed.
        if (messageDigest != null) {
            messageDigest.update(data);
            return messageDigest.digest();
        }
        return null;
    }

}
