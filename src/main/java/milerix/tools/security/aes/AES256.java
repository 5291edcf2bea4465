/*
 * Encrypts and decrypts through the replicator's AES256, always passing
 * EncryptionConstants.IW_SECRET_KEY so callers supply only the data.
 */
package milerix.tools.security.aes;

import milerix.replicator.auditor.security.aes.EncryptionConstants;

import java.security.GeneralSecurityException;

/**
 * The platform's password cipher: the replicator's AES256 with its default key.
 */
public class AES256 {

    /**
     * Takes cipher bytes and returns the plaintext string; encryptData is its inverse.
     */
    public static String decryptData(byte[] data) throws GeneralSecurityException {
        return milerix.replicator.auditor.security.aes.AES256.decryptData(data, EncryptionConstants.IW_SECRET_KEY);
    }

    public static byte[] encryptData(String data) throws GeneralSecurityException {
        return milerix.replicator.auditor.security.aes.AES256.encryptData(data, EncryptionConstants.IW_SECRET_KEY);
    }
}
