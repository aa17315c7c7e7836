/*
 * Encrypts and decrypts strings with an RSA key pair held in the Android Keystore under a
 * caller-chosen alias. Both encrypt and decrypt go through getOrCreateKeyPair, which returns the
 * stored pair for the alias or generates and stores a new one, so the first call with a new alias
 * creates the key. Ciphertext travels as Base64 text. Decrypt succeeds only with the alias used to
 * encrypt, since another alias yields a different key pair.
 */
package com.example.VnProject;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;

public class KeystoreManager {

    private static final String ANDROID_KEYSTORE = "AndroidKeyStore";

    /**
     * Must match the PKCS1 encryption padding authorised at key generation, or the keystore
     * rejects cipher initialisation.
     */
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    private KeyStore keyStore;

    public KeystoreManager() throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {

        keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
        // The Android Keystore takes no stream or password, but it must be loaded before any
        // lookup.
        keyStore.load(null);
    }

    KeyPair getOrCreateKeyPair(final String alias)
            throws NoSuchProviderException, NoSuchAlgorithmException,
            InvalidAlgorithmParameterException, KeyStoreException, UnrecoverableKeyException {


        if (keyStore.containsAlias(alias)) {
            // Entries here carry no password, so the key is fetched with null; the public key
            // comes from the certificate stored with the entry.
            final PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, null);
            final PublicKey publicKey = keyStore.getCertificate(alias).getPublicKey();

            return new KeyPair(publicKey, privateKey);

        }

        // Generating through the AndroidKeyStore provider stores the new pair under alias, so
        // later calls find it via containsAlias.
        final KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_RSA, ANDROID_KEYSTORE);
        // Restricts the key to encryption and decryption with PKCS1 padding and lets it be used
        // without the user authenticating.
        final KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
                alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setEncryptionPaddings(
                        KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                .setUserAuthenticationRequired(false);


        keyPairGenerator.initialize(builder.build());

        return keyPairGenerator.generateKeyPair();
    }

    public String encrypt(String dataToEncrypt, String alias) throws Exception {

        final KeyPair keyPair = getOrCreateKeyPair(alias);

        if (keyPair == null) {
            throw new RuntimeException("Failed to get KeyPair.");
        }

        PublicKey publicKey = keyPair.getPublic();

        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);

        // RSA with PKCS1 padding accepts at most the key size in bytes minus 11, so 245 bytes of
        // UTF-8 for a 2048-bit key; longer input makes doFinal throw.
        byte[] encryptedData = cipher.doFinal(dataToEncrypt.getBytes(StandardCharsets.UTF_8));

        // Base64.DEFAULT inserts line breaks every 76 characters; decrypt decodes with the same
        // flag, which accepts them.
        return Base64.encodeToString(encryptedData, Base64.DEFAULT);
    }

    public String decrypt(String encryptedData, String alias) throws Exception {
        final KeyPair keyPair = getOrCreateKeyPair(alias);
        if (keyPair == null) {
            throw new RuntimeException("Failed to get KeyPair.");
        }
        PrivateKey privateKey = keyPair.getPrivate();

        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, privateKey);

        byte[] encryptedBytes = Base64.decode(encryptedData, Base64.DEFAULT);

        byte[] decryptedBytes =cipher.doFinal(encryptedBytes);

        // Assumes the plaintext bytes are UTF-8, as encrypt produces them.
        return new String(decryptedBytes,StandardCharsets.UTF_8);
    }


}
