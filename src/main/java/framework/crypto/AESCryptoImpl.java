/*
 * Encrypts bytes with AES-GCM under a key hashed from a secret string and returns them as unpadded
 * URL-safe Base64. Decoding reverses those steps and checks the GCM tag. Each encoding draws a
 * fresh random 12-byte IV and puts it in front of the ciphertext, so the same input gives
 * different text each time.
 */
package framework.crypto;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESCryptoImpl implements AESCrypto {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";

    private static final int IV_LENGTH = 12;

    private static final int TAG_BITS = 128;

    private final SecureRandom random = new SecureRandom();

    private SecretKeySpec key;

    public AESCryptoImpl(String secret) {
        try {
            // SHA-256 always gives 32 bytes, so a secret of any length yields an AES-256 key.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
            this.key = new SecretKeySpec(hash, "AES");
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public String encodeUrlBase64(byte[] data) {
        byte[] iv = new byte[IV_LENGTH];
        this.random.nextBytes(iv);

        try {
            byte[] encrypted = this.cipher(Cipher.ENCRYPT_MODE, iv).doFinal(data);
            // The layout is the IV followed by the ciphertext with its 16-byte tag. For 10 input
            // bytes that is 12 + 10 + 16 = 38 bytes, which encode to 51 Base64 characters.
            byte[] raw = ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array();
            return Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public byte[] decodeUrlBase64(String content) {
        byte[] raw = Base64.getUrlDecoder().decode(content);

        try {
            // The first 12 bytes are the IV and the rest is decrypted. A wrong key or altered text
            // fails the tag check and is rethrown as IllegalArgumentException.
            return this.cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(raw, IV_LENGTH))
                    .doFinal(raw, IV_LENGTH, raw.length - IV_LENGTH);
        } catch (GeneralSecurityException ex) {
            throw new IllegalArgumentException("Invalid content", ex);
        }
    }

    /**
     * A new Cipher is built for each call because a Cipher holds state between init and doFinal.
     */
    private Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, this.key, new GCMParameterSpec(TAG_BITS, iv));
        return cipher;
    }

}
