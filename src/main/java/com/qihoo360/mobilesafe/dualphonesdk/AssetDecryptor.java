/*
 * Opens the platform configuration data and wraps it in a DES-decrypting stream. open asks
 * ConfigStreams for whichever copy is newer and checks its four-byte version header; on a bad
 * header it falls back to the packaged asset with the header skipped. createCipher builds the
 * cipher from the bytes getKey hashes out of mixKey's output. Errors are swallowed, so callers get
 * null instead of an exception.
 */
package com.qihoo360.mobilesafe.dualphonesdk;

import android.content.Context;

import java.io.DataInputStream;
import java.io.InputStream;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class AssetDecryptor {
	private Context context = null;
	public AssetDecryptor(Context context){
		this.context = context;
	}
	public InputStream open(){
		InputStream stream = null;
		try {
            stream = ConfigStreams.open(context, "adaption_platform_v2.dat");
            // readInt in isValidHeader consumes the four header bytes, so an accepted stream
            // already sits at the encrypted body; a rejected one is reopened from assets, and
            // skip(4) passes the same header.
            if(!this.isValidHeader(stream)){
                stream.close();
                stream = context.getAssets().open("adaption_platform_v2.dat");
                stream.skip(4);
            }
			stream = new CipherInputStream(stream, createCipher());
		} catch (Exception e) {
			// Any exception in these steps, including one caused by a null stream, makes open
			// return null.
			stream = null;
		}
	
		return stream;
	}

    private boolean isValidHeader(InputStream stream){
        try{
            DataInputStream data = new DataInputStream(stream);
            int version = data.readInt();
            // Only versions 1 and 2 pass; a null stream or one shorter than four bytes throws and
            // counts as invalid.
            return (0 < version && 2 >= version);
        }catch (Exception e){

        }
        return false;
    }
	/**
	 * Obtain a cipher instance.
	 */
	private Cipher createCipher() {
		Cipher cipher;
		try{
	        SecureRandom sr = new SecureRandom();
	        DESKeySpec dks = new DESKeySpec(this.getKey());
	        SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
	        SecretKey key = skf.generateSecret(dks);
	        cipher = Cipher.getInstance("DES");
	        cipher.init(Cipher.DECRYPT_MODE, key, sr);
		}catch(Exception e){
            cipher = null;
		}
        return cipher;
	}
	
	public byte[] getKey(){
		return ConfigStreams.digest(keySource().getBytes());
	}
	
	/**
     * Provides the source string from which the key is derived.
     */
	private String keySource() {
		return mixKey(new String(new char[]{}), "");
    }

    private static String mixKey(String A,String B){
        if (A == null || B == null) return "";
        char[] keys = A.toCharArray();
        char[] keys2 =B.toCharArray();
        StringBuilder keySb = new StringBuilder();
        for(int i=0, j=0; i < keys.length; ++i){
		    char cka;
            // The first keys2.length - 1 chars of B are used in order, and after that the pad is
            // keys2[0] plus the index; for A = "xyz" and B = "pq" the pads are 'p', 'q', 'r'.
            if(j < keys2.length - 1){
                cka = keys2[j++];
            }else{
                cka = (char)(keys2[0] + (char)i);
            }
            // -(x) - 1 is ~x in two's complement, so each char is the complement of the XOR cut to
            // 16 bits: 'p' (0x70) XOR 'x' (0x78) is 0x08, which gives 0xFFF7.
            char k = (char)(-(cka ^ keys[i]) -1);
            keySb.append(k);
        }

        return  keySb.toString();
    }


}
