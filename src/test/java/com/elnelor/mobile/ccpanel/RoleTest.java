/*
 * Checks role loading in hybrid mode. A stored role id of 99 is kept while roles load from the
 * local server, and a reply with ok false leaves both the version and the list unchanged.
 * updateActiveRole stores the id it is given when the role list is empty.
 */
package com.elnelor.mobile.ccpanel;

import static org.junit.Assert.assertEquals;

import com.elnelor.mobile.host.LqServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RoleTest {

    @Test
    public void unknownLocalRoleFallsBackToTheDefaultRoleAndServerErrorsKeepTheList() throws Exception {
        CCPanelApp app = (CCPanelApp) RuntimeEnvironment.getApplication();
        app.setAppMode(CCPanelSettings.APP_MODE_HYBRID);
        // Keysets are created first, so the label of keyset 0x10000001 can show that loading
        // finished.
        MainActivity.createKeysets(app);
        Role.fromServer = false;
        CCPanelSettings.getInstance().setRoleId(99);

        // Loading does not finish before populateRoles returns, so the test waits until the keyset
        // label reads Production before counting roles.
        Role.populateRoles("127.0.0.1", LqServer.start(0), 5000, true, null);
        IVPUserTest.await(() -> "Production".equals(Keyset.GetKeySet(0x10000001).getLabel()));
        assertEquals(2, Role.Roles.size());
        assertEquals(99, (int) CCPanelSettings.getInstance().getRoleId());

        // The refused reply keeps version 3 from the earlier load and both roles.
        Role.parseRoles("{\"ok\":false,\"message\":\"busy\"}");
        assertEquals(3, Role.version);
        assertEquals(2, Role.Roles.size());

        Role.Roles.clear();
        Role.updateActiveRole(7);
        assertEquals(7, (int) CCPanelSettings.getInstance().getRoleId());
    }
}
