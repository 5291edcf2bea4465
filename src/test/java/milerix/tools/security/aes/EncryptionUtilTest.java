/*
 * Encrypts passwords with AES256.encryptData and Base64-encodes them, which is the form in which
 * they are stored. It then checks that both EncryptionUtil.decryptPassword and
 * IWUtil.decryptPassword return the original text, and reads the metadb password from the
 * configuration that TestEnv.start provides.
 */
package milerix.tools.security.aes;

import static org.junit.Assert.assertEquals;

import milerix.testsupport.TestEnv;
import milerix.tools.utils.IWUtil;

import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Base64;

/** Passwords stored in documents and conf decrypt to what was encrypted, across AES blocks. */
public class EncryptionUtilTest {

    @BeforeClass
    public static void start() throws Exception {
        TestEnv.start();
    }

    @Test
    public void roundTrip() throws Exception {
        // The cases are an empty string, a short password and a password longer than 32 bytes that
        // ends in a non-ASCII character.
        for (String password : new String[] {"", "milerix", "a password longer than one 32-byte block ü"}) {
            String stored = Base64.getEncoder().encodeToString(AES256.encryptData(password));
            assertEquals(password, EncryptionUtil.decryptPassword(stored));
            assertEquals(password, IWUtil.decryptPassword(stored));
        }
        assertEquals("milerix", EncryptionUtil.getMetadbPassword());
    }
}
