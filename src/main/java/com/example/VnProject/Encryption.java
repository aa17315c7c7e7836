/*
 * Provides random bytes, a truncated SHA-256 hex string, HMAC-SHA256, and raw AES-CBC encryption
 * and decryption. The HMAC and AES methods read their inputs from native memory through JNA
 * Pointers plus explicit lengths. AesEnc and AesDec share one Cipher created by the constructor
 * and re-initialise it on every call, so each call's mode, key and IV replace those of the
 * previous call. Checked exceptions are caught and printed rather than thrown, so HmacHash, AesEnc
 * and AesDec report failure only by returning an empty array.
 */
package com.example.VnProject;

import android.util.Log;

import com.sun.jna.Pointer;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Encryption {
    /**
     * Built without padding, so every input to AesEnc and AesDec must be a whole number of 16-byte
     * blocks.
     */
    private Cipher cipher;
    public  Encryption() {
        try {
            cipher = Cipher.getInstance("AES/CBC/NoPadding");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills a new array of num bytes from the platform's strong SecureRandom; if no strong source
     * exists, the exception is printed and the array is returned unfilled.
     */
    public byte[] Genrand(int num) {

        byte[] res = new byte[num];
        try {
            SecureRandom.getInstanceStrong().nextBytes(res);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return res;
    }

    public String SHA256hash(String buf) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("SHA-256");
            digest.reset();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        byte[] byteData = new byte[0];

        try {
            byteData = digest.digest(buf.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        StringBuffer sb = new StringBuffer();
        // only the first half of the digest is rendered as hex
        for (int i = 0; i < byteData.length / 2; i++) {

            // Adding 0x100 forces a three-digit hex string, so substring(1) keeps any leading
            // zero. Byte 0x0a gives 10+256=266, then "10a", then "0a"; byte -1 masks to 255,
            // giving "1ff" then "ff". The 16 bytes kept produce 32 characters.
            sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16)
                    .substring(1));
        }
        return sb.toString();
    }
    /**
     * Copies keyLen bytes of key and bufLen bytes of buf out of native memory and returns the
     * 32-byte HMAC-SHA256 tag, or an empty array if the algorithm or key is rejected.
     */
    public byte[] HmacHash(Pointer buf,int bufLen, Pointer key, int keyLen) {
        SecretKeySpec secretKeySpec = new SecretKeySpec(key.getByteArray(0, keyLen), "hmacSHA256");
        byte[] res = new byte[0];
        try {
            Mac mac = Mac.getInstance("hmacSHA256");
            mac.init(secretKeySpec);
            res= mac.doFinal(buf.getByteArray(0, bufLen));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }

        return res;
    }

    public byte[] AesEnc(Pointer iv, Pointer key,int keyLen,Pointer input,int len){
       SecretKeySpec secretKeySpec = new SecretKeySpec(key.getByteArray(0, keyLen), "AES");
       byte[] res= new byte[0];
        try {

            // Exactly 16 bytes, the AES block size, are read for the IV whatever the caller's
            // buffer holds.
            IvParameterSpec ivParameterSpec =new IvParameterSpec(iv.getByteArray(0,16));
            // AES requires keyLen of 16, 24 or 32; any other length raises InvalidKeyException,
            // which is logged, and the method returns an empty array.
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
            // Without padding, len must be a multiple of 16: 32 yields 32 bytes of ciphertext,
            // while 30 raises IllegalBlockSizeException and yields an empty result.
            res= cipher.doFinal(input.getByteArray(0,len));

        } catch (InvalidKeyException e) {
            e.printStackTrace();
           Log.d("test",e.getMessage());
        } catch (BadPaddingException e) {
            e.printStackTrace();
            Log.d("test",e.getMessage());
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
            Log.d("test",e.getMessage());
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
            Log.d("test",e.getMessage());
        }
        return res;
    }
    /**
     * Mirrors AesEnc with the same IV and key rules; the output is as long as the input because no
     * padding is stripped.
     */
    public byte[] AesDec(Pointer iv, Pointer key,int keyLen,Pointer input,int len){
        SecretKeySpec secretKeySpec = new SecretKeySpec(key.getByteArray(0, keyLen), "AES");
        byte[] res = new byte[0];
        try {
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv.getByteArray(0,16));
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
            res= cipher.doFinal(input.getByteArray(0,len));
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            Log.d("test",e.getMessage());

        } catch (BadPaddingException e) {
            e.printStackTrace();
            Log.d("test",e.getMessage());
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
            Log.d("test",e.getMessage());
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
            Log.d("test",e.getMessage());
        }
        return res;
    }
    /**
     * Decodes each pair of hex digits into one byte, so "0aff" gives {10, -1}, since 255 cast to
     * byte wraps to -1. An odd trailing digit is ignored because the array length rounds down, and
     * a non-hex pair throws NumberFormatException.
     */
    public static byte[] hex2bin(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for(int i=0; i<bytes.length ;i++)
        {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2*i, 2*(i+1)), 16);
        }
        return bytes;
    }



}
