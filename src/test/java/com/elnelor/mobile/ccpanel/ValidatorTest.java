/*
 * Checks the Validator helpers and how the settings use them. Integers above the limit, negative
 * or unparsable give the fallback, and a null boolean gives its fallback. Strings are trimmed and
 * refused when longer than the limit, while passwords keep their spaces and fall back when empty.
 * Addresses pass as IPv4 or host names within a length. The first test puts the stored server
 * values back in finally, so later tests see them.
 */
package com.elnelor.mobile.ccpanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elnelor.mobile.ccpanel.utils.Validator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ValidatorTest {

    @Test
    public void storedServerOutsideItsBoundsReadsBackAsTheDefault() {
        CCPanelSettings settings = CCPanelSettings.getInstance();
        String address = settings.getServerAddress();
        int port = settings.getServerPort();
        try {
            // The invalid values are stored as given, and the getters check them on read,
            // returning port 6001 and the default host.
            settings.setServerPort(70000);
            settings.setServerAddress("no such host!");
            assertEquals(6001, (int) settings.getServerPort());
            assertEquals("logon-server.example", settings.getServerAddress());
        } finally {
            settings.setServerPort(port);
            settings.setServerAddress(address);
        }
    }

    @Test
    public void boundsAndFallbacks() {
        // "3" equals the limit 3 and is kept, so the limit is inclusive; 4 and -1 give 0, and the
        // unparsable "port" gives 6001.
        assertEquals(3, Validator.validIntegerFrom("3", 0, 3));
        assertEquals(0, Validator.validIntegerFrom(4, 0, 3));
        assertEquals(0, Validator.validIntegerFrom(-1, 0, 3));
        assertEquals(6001, Validator.validIntegerFrom("port", 6001, 65535));
        assertFalse(Validator.validBooleanFrom("false", true));
        assertTrue(Validator.validBooleanFrom(null, true));
        // " Alice " trims to five characters, within 10; "far-too-long" has 12, over 10, so the
        // fallback is returned.
        assertEquals("Alice", Validator.validStringFrom(" Alice ", "CC-Demo", 10, true));
        assertEquals("CC-Demo", Validator.validStringFrom("far-too-long", "CC-Demo", 10, true));
        // Password spaces are kept, and an empty password gives the fallback.
        assertEquals(" pw ", Validator.validPasswordStringFrom(" pw ", "demo", 32, false));
        assertEquals("demo", Validator.validPasswordStringFrom("", "demo", 32, false));

        assertTrue(Validator.validateIPAddressAndHostname("192.168.1.20", "", 255));
        assertTrue(Validator.validateIPAddressAndHostname("logon-server.example", "", 255));
        // 300 cannot be an IPv4 octet, and "a.b" has three characters, over the limit of 2.
        assertFalse(Validator.validateIPAddressAndHostname("300.1.1.1", "", 255));
        assertFalse(Validator.validateIPAddressAndHostname("a.b", "", 2));
    }
}
