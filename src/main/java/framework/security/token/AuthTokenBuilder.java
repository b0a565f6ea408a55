/*
 * Packs a token's user id and expiry time into a URL-safe string through the AES helper built from
 * the secret, and reads them back out. The private encoder and decode must agree on byte offsets.
 */
package framework.security.token;

import framework.crypto.AESCrypto;
import framework.crypto.AESCryptoImpl;

import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthTokenBuilder {

    private static final Logger log = LoggerFactory.getLogger(AuthTokenBuilder.class);

    private AESCrypto crypto;

    public AuthTokenBuilder(String secret) {
        this.crypto = new AESCryptoImpl(secret);
    }

    private String encode(Long userId, Date time) {
        byte[] randomBytes = new byte[31];
        new Random().nextBytes(randomBytes);

        // Bytes 9-16 hold the id and bytes 17-24 hold the expiry millis; the other bytes of the 31
        // stay random. A null id or time throws NullPointerException on unboxing.
        byte[] encoded = ByteBuffer.wrap(randomBytes)
                .putLong(9, userId)
                .putLong(17, time.getTime()).array();

        return crypto.encodeUrlBase64(encoded);
    }

    public String encode(AuthTokenInfo authTokenInfo) {
        Long userId = authTokenInfo.getId();
        Date time = authTokenInfo.getExpireTime();
        return this.encode(userId, time);
    }

    public AuthTokenInfo decode(String encodeContent) {
        byte[] raw = this.crypto.decodeUrlBase64(encodeContent);
        ByteBuffer buffer = ByteBuffer.wrap(raw);

        // These offsets match encode. If fewer than 25 bytes are decoded, getLong throws
        // IndexOutOfBoundsException.
        Long userId = buffer.getLong(9);
        Long expireMillis = buffer.getLong(17);

        AuthTokenInfo authTokenInfo = new AuthTokenInfo();
        authTokenInfo.setId(userId);
        authTokenInfo.setExpireTime(new Date(expireMillis));

        return authTokenInfo;
    }

}
