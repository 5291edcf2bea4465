package milerix.tools.security.aes;

import milerix.tools.config.IWConf;
import milerix.tools.utils.IWUtil;

public class EncryptionUtil {

    public static String decryptPassword(String encryptedPassword) {
        return IWUtil.decryptPassword(encryptedPassword);
    }

    /**
     * metadbPassword holds the Mongo metadata store password, encrypted like the other passwords.
     */
    public static String getMetadbPassword() {
        return decryptPassword(IWConf.getStaticConf().getString("metadbPassword", ""));
    }
}
