/*
 * Turns bytes into URL-safe Base64 text and back again.
 */
package framework.crypto;

public interface AESCrypto {

    String encodeUrlBase64(byte[] data);

    byte[] decodeUrlBase64(String content);

}
