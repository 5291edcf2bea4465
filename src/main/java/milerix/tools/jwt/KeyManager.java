package milerix.tools.jwt;

import milerix.tools.config.IWConf;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.Collections;

/**
 * Loads the token signing key: the first private key entry of the keystore (PKCS12 or JKS), opened
 * with the conf key "keystore_password" (empty by default).
 */
public class KeyManager {

  public static PrivateKey getPrivateKeyFromKeystore(String keystoreFile) throws Exception {
    char[] password = IWConf.getConfig().getString("keystore_password", "").toCharArray();
    KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
    try (InputStream in = new FileInputStream(keystoreFile)) {
      keyStore.load(in, password);
    }
    for (String alias : Collections.list(keyStore.aliases())) {
      if (keyStore.isKeyEntry(alias)) {
        return (PrivateKey) keyStore.getKey(alias, password);
      }
    }
    throw new IllegalStateException("No private key in keystore " + keystoreFile);
  }
}
