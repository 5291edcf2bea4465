/*
 * Constants for the AES helpers; IW_SECRET_KEY is the fallback key that decryptPassword uses when
 * configuration sets none.
 */
package milerix.replicator.auditor.security.aes;

public class EncryptionConstants {
    public final static String IW_SECRET_KEY = "CHANGE_ME_SECRET_KEY";
    public final static String PADDING_CHARACTER = "{";
    public final static int BLOCK_SIZE = 32;
}
