/*
 * Checks that a password saved through CCPanelSettings as encryptString output holds no plain text
 * and decrypts back for the logon, and how decryptString treats a stored value that was never
 * encrypted.
 */
package com.elnelor.mobile.ccpanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EncryptionDecryptionTest {

    @Test
    public void passwordIsStoredEncryptedAndDecryptsForTheLogon() {
        CCPanelSettings settings = CCPanelSettings.getInstance();
        EncryptionDecryption crypto = EncryptionDecryption.getInstance();
        String before = settings.getPassword();
        try {
            settings.setPassword(crypto.encryptString("s3cret pw"));
            String stored = settings.getPassword();
            assertFalse(stored.contains("s3cret"));
            assertEquals("s3cret pw", crypto.decryptString(stored));

            // a stored value that is not ciphertext reads back as the fallback password
            settings.setPassword("s3cret pw");
            assertEquals("demo", crypto.decryptString(settings.getPassword()));
        } finally {
            // Puts back the password read at the start, even when an assert fails, so later tests
            // see the setting unchanged.
            settings.setPassword(before);
        }
    }
}
