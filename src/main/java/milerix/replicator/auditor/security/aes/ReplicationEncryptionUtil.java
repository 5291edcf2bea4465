/*
 * Decrypts a stored database password by MIME Base64 decoding and then calling AES256.decryptData
 * with a key taken from configuration.
 */
package milerix.replicator.auditor.security.aes;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;

import java.util.Base64;

public class ReplicationEncryptionUtil {

    public static String DB_PASSWORD_SALT = "milerix.replicator.metastore.audit_log.db.password.salt";

    public static String decryptPassword(String payload, Configuration conf) {
        try {
            // The key comes from the DB_PASSWORD_SALT property, falling back to
            // EncryptionConstants.IW_SECRET_KEY when that property is unset.
            String secretKey = conf.get(DB_PASSWORD_SALT, EncryptionConstants.IW_SECRET_KEY);
            return AES256.decryptData(Base64.getMimeDecoder().decode(payload), secretKey);
        } catch (Exception ioEx) {
            // Every failure, from decoding or from decrypting, is rethrown as an unchecked
            // RuntimeException with a fixed message.
            throw new RuntimeException("Error while decrypting password. ");
        }
    }
}
