package com.framework.net;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encodings of the HTTP DNS services: the MD5 request signature, and the DES encryption of the
 * host name and of the answer (hex text).
 */
public class CryptoUtils {

    /** The account's encryption key; a placeholder, like APP_ID in the request. */
    private static final String DNS_KEY = "APP_KEY_";

    /** Lower-case hex MD5 of the text's UTF-8 bytes. */
    public static String encodeByMD5(String text) {
        try {
            // MD5 is 16 bytes, so the result is always 32 hex characters. Null text gives "".
            return toHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return "";
        }
    }

    /** DES-encrypts the text and returns it as hex, or "" on failure. */
    public static String encrypt(String text) {
        try {
            // PKCS5 pads to whole 8-byte blocks: 5 bytes of text give 8 bytes (16 hex characters),
            // and 8 bytes give 16 (32 hex characters).
            return toHex(cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return "";
        }
    }

    /** Decrypts hex text made by {@link #encrypt(String)}, or "" on failure. */
    public static String decrypt(String hex) {
        try {
            // Two hex characters make one byte, and an odd trailing character is dropped. A
            // non-hex pair or bad padding makes the result "".
            byte[] data = new byte[hex.length() / 2];
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
            return new String(cipher(Cipher.DECRYPT_MODE).doFinal(data), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    private static Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        // The key's UTF-8 bytes are the DES key. Only the first 8 are used, and fewer than 8 make
        // init throw.
        cipher.init(mode, new SecretKeySpec(DNS_KEY.getBytes(StandardCharsets.UTF_8), "DES"));
        return cipher;
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // A negative byte still gives two digits, e.g. -1 becomes "ff".
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
