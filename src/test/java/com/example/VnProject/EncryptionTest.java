/*
 * Checks the Encryption helpers against fixed values and the JCE: a truncated hash, an AES round
 * trip, HMAC-SHA256 and hex parsing. Native inputs are passed as JNA Memory filled by the memory
 * helper.
 */
package com.example.VnProject;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.sun.jna.Memory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class EncryptionTest {
    private final Encryption ec = new Encryption();

    /**
     * Copies the bytes into native memory of exactly their length, so the length arguments passed
     * next to it match the buffer.
     */
    private static Memory memory(byte[] bytes) {
        Memory memory = new Memory(bytes.length);
        memory.write(0, bytes, 0, bytes.length);
        return memory;
    }

    @Test
    public void sha256HashIsFirstHalfOfDigestInHexWithLeadingZeros() {
        // The SHA-256 of abc is 64 hex digits beginning ba7816bf; only the first 32, i.e. the
        // first 16 bytes, are expected.
        assertEquals("ba7816bf8f01cfea414140de5dae2223", ec.SHA256hash("abc"));
    }

    @Test
    public void aesDecryptsWhatItEncryptsAndRefusesPartialBlocks() {
        // 32 bytes is two 16-byte blocks; the last call passes length 20, which ends mid-block,
        // and must get an empty array.
        byte[] input = "0123456789abcdef0123456789ABCDEF".getBytes();
        Memory iv = memory(ec.Genrand(16));
        Memory key = memory(ec.Genrand(32));
        byte[] encrypted = ec.AesEnc(iv, key, 32, memory(input), 32);
        assertFalse(Arrays.equals(input, encrypted));
        assertArrayEquals(input, ec.AesDec(iv, key, 32, memory(encrypted), 32));
        assertEquals(0, ec.AesEnc(iv, key, 32, memory(input), 20).length);
    }

    @Test
    public void hmacHashIsHmacSha256() throws Exception {
        byte[] data = "message".getBytes();
        byte[] key = "key".getBytes();
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        assertArrayEquals(mac.doFinal(data), ec.HmacHash(memory(data), data.length, memory(key), key.length));
    }

    @Test
    public void hex2binReadsPairs() {
        assertArrayEquals(new byte[]{0x0a, (byte) 0xff, 0x10}, Encryption.hex2bin("0aff10"));
    }
}
