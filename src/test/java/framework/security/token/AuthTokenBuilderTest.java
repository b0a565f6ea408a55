/*
 * Checks that AuthTokenBuilder tokens decode to the same id and expiry and use only URL-safe
 * characters. It also checks that decoding with a different secret throws
 * IllegalArgumentException.
 */
package framework.security.token;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.Test;

class AuthTokenBuilderTest {

    private static AuthTokenInfo info(long id, long expireMillis) {
        AuthTokenInfo info = new AuthTokenInfo();
        info.setId(id);
        info.setExpireTime(new Date(expireMillis));
        return info;
    }

    @Test
    void decodeGivesBackWhatWasEncoded() {
        AuthTokenBuilder builder = new AuthTokenBuilder("secret");

        // A small id, the largest long and a negative id check that the full long range survives
        // encoding.
        for (long id : new long[] {1L, Long.MAX_VALUE, -42L}) {
            String token = builder.encode(info(id, 1781234567891L));
            // Only letters, digits, '_' and '-' may appear, so the token has no padding and can go
            // into a URL unescaped.
            assertTrue(token.matches("[A-Za-z0-9_-]+"), token);

            AuthTokenInfo decoded = builder.decode(token);
            assertEquals(id, decoded.getId());
            assertEquals(1781234567891L, decoded.getExpireTime().getTime());
        }
    }

    @Test
    void anotherSecretDoesNotGiveBackTheId() {
        String token = new AuthTokenBuilder("secret").encode(info(7L, 1781234567891L));

        assertThrows(IllegalArgumentException.class, () -> new AuthTokenBuilder("other secret").decode(token));
    }

}
