/*
 * Encrypts a string with AES and returns the ciphertext as Base64 text. The key string is turned
 * into a 16-byte AES-128 key by keyBytes, and encryptAes then runs a single-block-mode cipher with
 * PKCS5 padding over the plaintext.
 */
package app.support;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public abstract class AesUtil {

    public static String encryptAes(final String plainText, final String key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        final Cipher aesCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        final Key encryptKey = new SecretKeySpec(keyBytes(key), "AES");
        aesCipher.init(Cipher.ENCRYPT_MODE, encryptKey);
        // The plaintext is encoded with the platform default charset. Android Base64.DEFAULT
        // inserts line breaks and ends the output with a newline, so callers get multi-line text
        // for long inputs.
        final String encrypted = Base64.encodeToString(aesCipher.doFinal(plainText.getBytes()), Base64.DEFAULT);
        return encrypted;
    }

    // key is the UTF-8 bytes of the given string, zero-padded or truncated to 16 bytes
    private static byte[] keyBytes(final String key) {
        final byte[] bytes = key.getBytes(StandardCharsets.UTF_8);
        // The length is counted in bytes, not characters. A 20-character ASCII key keeps only its
        // first 16 characters, and a multibyte UTF-8 character at the boundary can be cut partway.
        return Arrays.copyOf(bytes, 16);
    }

}
