/*
 * Decrypts and encrypts text with AES in CBC mode with PKCS5 padding, using a key rebuilt from a
 * raw app resource on every call. readFileData loads the resource bytes, getAESKey turns them into
 * a hex string and passes it through generateMD5, and the resulting 32-character hex digest, taken
 * as UTF-8 bytes, is the 32-byte key. Decrypt and Encrypt take the IV as a string whose UTF-8
 * bytes must number 16 for AES. Errors are printed or swallowed and come back as null rather than
 * as exceptions.
 */
package com.android.shuttlevpn.free.proxy.gaming.mel;

import android.content.Context;
import android.text.TextUtils;

import com.android.shuttlevpn.free.proxy.gaming.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AESEncryptor {
    /**
     * The key is derived again on each call, so each call reads the resource. Any failure ends in
     * a null return: a null key or IV makes spec construction throw, a wrong IV length makes init
     * throw, and a wrong key or damaged input makes doFinal throw. All of these are caught as
     * Throwable.
     */
    public static String Decrypt(Context context, String IV, byte[] text) {
        try {

            byte[] raw = getAESKey(context);

            byte[] iv = (IV == null) ? (null) : (IV.getBytes("UTF-8"));
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivParameterSpec);
            byte[] decrypted = cipher.doFinal(text);
            // The plaintext bytes are read as UTF-8, matching how Encrypt encodes text.
            return new String(decrypted, "UTF-8");

        } catch (Throwable E) {
            E.printStackTrace();
        }
        return null;
    }

    /**
     * Limits the radix to the range Integer.parseInt accepts, 2 to 36. Its only caller here always
     * passes 2.
     */
    private static int checkRadix(int radix) {
        if (radix < Character.MIN_RADIX || radix > Character.MAX_RADIX) {
            throw new IllegalArgumentException("radix " + radix +
                    " was not in valid range ");
        }
        return radix;
    }

    /**
     * Returns null for null input. Each of the 16 digest bytes is masked with 0xFF so that
     * negative bytes print as 80 to ff. Values below 16 get a leading '0', so the output is always
     * 32 lowercase hex characters. For example, byte 0x0A gives "a", padded to "0a", and byte -1
     * gives "ff".
     */
    public static String generateMD5(String text) {

        if (text == null)
            return null;

        try {
            java.security.MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] array = md.digest(text.getBytes("UTF-8"));
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < array.length; ++i) {
                String s = Integer.toHexString(array[i] & 0xFF);
                if (s.length() == 1) {
                    sb.append('0');
                }
                sb.append(s);
            }

            return sb.toString();

        } catch (NoSuchAlgorithmException nsa) {
            nsa.printStackTrace();
        } catch (UnsupportedEncodingException use) {
            use.printStackTrace();
        }
        return null;
    }

    // The key is the MD5 of a hex string built from the low bits of the raw resource, four bytes per digit.
    public static byte[] getAESKey(Context context) {

        // Masking with 1 keeps only the lowest bit of each byte, so each byte adds a single '0' or
        // '1' character.
        int ITUR_0_4ka_secret_filter_bits = 0x1;

        int radix = 2;                  //secret_radix

        try {
            byte[] f = readFileData(context);
            if (f == null)
                return null;

            StringBuilder buf = new StringBuilder();
            // Drops trailing bytes that cannot fill a group of four. For example, a 10-byte
            // resource gives a range of 8, which is two groups.
            int range = f.length - (f.length % 4);
            for (int i = 0; i < range; i = i + 4) {
                byte a1 = f[i + 0];
                byte a2 = f[i + 1];
                byte a3 = f[i + 2];
                byte a4 = f[i + 3];

                // The four low bits form a binary string that parseInt reads in base 2. For
                // example, low bits 1, 0, 1, 1 give "1011", which is 11 and is appended as "b".
                // Each group therefore adds exactly one hex digit from 0 to f.
                String sbyte = "" + (a1 & ITUR_0_4ka_secret_filter_bits) +
                        (a2 & ITUR_0_4ka_secret_filter_bits) +
                        (a3 & ITUR_0_4ka_secret_filter_bits) +
                        (a4 & ITUR_0_4ka_secret_filter_bits);
                int val = Integer.parseInt(sbyte, checkRadix(radix));
                buf.append(Integer.toString(val, 16));
            }

            String key = buf.toString();
            // The hex characters of the digest are themselves the key bytes, giving 32 bytes.
            byte[] raw = generateMD5(key).getBytes("UTF-8");

            return raw;

        } catch (Exception E) {

        }
        // A null resource or any exception during derivation leaves the caller with a null key.
        return null;
    }

    /**
     * Returns the first 16 characters of the key string, the length a CBC IV needs. It returns
     * null if the key cannot be derived.
     */
    private static String getIV(Context context) {
        byte[] raw = getAESKey(context);
        if (raw == null)
            return null;
        String rawKey = new String(raw);
        if (!TextUtils.isEmpty(rawKey) && rawKey.length() >= 16)
            return rawKey.substring(0, 16);
        return null;
    }

    /**
     * Sizes the buffer from available() and fills it with a single read call. An IOException
     * becomes a null return, which getAESKey passes on as a null key.
     */
    private static byte[] readFileData(Context context) {
        try {

            InputStream is = context.getResources().openRawResource(R.raw.zz);
            int size = is.available();

            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            return buffer;

        } catch (IOException e) {
            return null;
        }

    }


    /**
     * Mirrors Decrypt in ENCRYPT_MODE: the text is UTF-8 encoded and the raw ciphertext is
     * returned, or null on any failure. Unlike Decrypt, it is an instance method.
     */
    public final byte[] Encrypt(Context context, String IV, String text) {
        try {
            byte[] raw = getAESKey(context);
            byte[] iv = (IV == null) ? null : IV.getBytes("UTF-8");
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivParameterSpec);
            byte[] encrypted = cipher.doFinal(text.getBytes("UTF-8"));
            return encrypted;

        } catch (Throwable E) {
            E.printStackTrace();
        }
        return null;
    }


}
