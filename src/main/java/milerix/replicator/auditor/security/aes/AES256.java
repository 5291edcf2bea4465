/*
 * Both directions go through getCipher, which builds the key from the string and sets up a
 * no-padding ECB cipher. pad supplies the block alignment that mode needs. Decryption strips the
 * trailing padding characters after decoding the bytes as UTF-8.
 */
package milerix.replicator.auditor.security.aes;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;

/**
 * AES-256 (ECB). The text is padded with PADDING_CHARACTER to a multiple of BLOCK_SIZE bytes, and
 * the key string is padded the same way and cut to BLOCK_SIZE bytes.
 */
public class AES256 {

    public static String decryptData(byte[] data, String secretKey) throws GeneralSecurityException {
        byte[] plain = getCipher(Cipher.DECRYPT_MODE, secretKey).doFinal(data);
        // stripEnd removes every trailing padding character, including any that ended the original
        // text.
        return StringUtils.stripEnd(new String(plain, StandardCharsets.UTF_8), EncryptionConstants.PADDING_CHARACTER);
    }

    public static byte[] encryptData(String data, String secretKey) throws GeneralSecurityException {
        return getCipher(Cipher.ENCRYPT_MODE, secretKey).doFinal(pad(data.getBytes(StandardCharsets.UTF_8)));
    }

    private static Cipher getCipher(int mode, String secretKey) throws GeneralSecurityException {
        // The key string is padded, then cut to BLOCK_SIZE bytes: longer keys lose their tail, and
        // shorter ones are filled with the padding byte.
        byte[] key = Arrays.copyOf(pad(secretKey.getBytes(StandardCharsets.UTF_8)), EncryptionConstants.BLOCK_SIZE);
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher;
    }

    private static byte[] pad(byte[] data) {
        int size = EncryptionConstants.BLOCK_SIZE;
        // Always adds 1 to BLOCK_SIZE bytes. A length that is already a multiple gains a whole
        // extra block, and empty input becomes one block.
        byte[] padded = Arrays.copyOf(data, data.length + size - data.length % size);
        // Fills with the first padding character narrowed to one byte.
        Arrays.fill(padded, data.length, padded.length, (byte) EncryptionConstants.PADDING_CHARACTER.charAt(0));
        return padded;
    }
}
