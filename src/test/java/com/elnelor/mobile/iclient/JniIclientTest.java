/*
 * Tests JniIclient's session model. Each test resets the application's client, logs on as user 3
 * and idles the main looper. It then feeds text events through the static eventCallback and checks
 * the static lists and maps they fill. Covered are conferences, contacts, channels, chat history,
 * conference ids, invites that open private conferences, contacts going offline, dropped malformed
 * names, data-ready handling and the hybrid status.
 */
package com.elnelor.mobile.iclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elnelor.mobile.ccpanel.CCPanelApp;
import com.elnelor.mobile.ccpanel.CCPanelSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The client's session model, fed by the native client stand-in's callbacks. */
@RunWith(RobolectricTestRunner.class)
public class JniIclientTest {
    private JniIclient client;

    /** A session (connection type 0) of user "operator" (uid 3) on the matrix that stubs/system.json lists. */
    @Before
    public void logon() {
        client = ((CCPanelApp) RuntimeEnvironment.getApplication()).jniIClient;
        // reset runs before logon, so the client starts without an earlier session.
        client.reset();
        client.logon("127.0.0.1:6001", 1, "operator", "operator-pw", 0, null);
        // deliver with no events only idles, letting the work that logon posted finish.
        deliver();
    }

    /**
     * Events are delivered in order, and the looper is idled once after all of them so posted
     * updates run before the checks.
     */
    private static void deliver(String... callbacks) {
        for (String cb : callbacks)
            JniIclient.eventCallback(cb);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sessionFollowsCallbacksUntilLogoff() {
        assertEquals(3, client.myUserId);
        assertTrue(client.mainConnectionDataReady);
        deliver("Conference:Main(7)", "Contact:Bob(5/1){status=4;ivp=0:0:0:5}", "Channel:Stage",
                "CFStatus:7,2", "CFParts:7,1,5", "ChatMsg:5,[hello]");
        // After CFStatus 7,2 and CFParts 7,1,5, the conference's text reads Main(7) {5:1} and
        // conferences are enabled.
        assertEquals("Main(7) {5:1}", JniIclient.conferences.get(0).text);
        assertEquals(1, client.confEnable);
        assertTrue(JniIclient.allActiveConferences.containsKey(7L));
        assertEquals(5, JniIclient.onlineContacts.get(0).ivp);
        assertEquals("Stage", JniIclient.channels.get(0));
        // An incoming message opens the chat with a header naming the sender and a line marked <,
        // and it leaves the chat awaiting action until actionDone.
        assertEquals("Chat Session with Bob\n\t< hello", JniIclient.allChats.get(5L).text);
        assertTrue(JniIclient.allChats.get(5L).awaitingAction);
        JniIclient.allChats.get(5L).actionDone();
        assertFalse(JniIclient.allChats.get(5L).awaitingAction);

        // Sending clears awaiting action, and the @@__typing message is not added, so the history
        // holds just the two real messages.
        client.doSendchatmsg(5, 5, "hi");
        assertFalse(JniIclient.allChats.get(5L).awaitingAction);
        deliver("ChatMsg:5,[@@__typing]");
        assertEquals(2, JniIclient.allChats.get(5L).msgHistory.size());
        // a sender that is not yet a contact is named by its uid
        deliver("ChatMsg:9,[who]");
        assertEquals("Chat Session with 9\n\t< who", JniIclient.allChats.get(9L).text);
        // Outgoing lines are marked > and, as for incoming ones, an unknown peer is named by uid.
        client.doSendchatmsg(11, 11, "hi");
        assertEquals("Chat Session with 11\n\t> hi", JniIclient.allChats.get(11L).text);

        // logoff's clean-up is posted, so deliver idles before the checks for emptied collections,
        // user id -1 and connection status 0.
        client.logoff(false);
        deliver();
        assertTrue(JniIclient.conferences.isEmpty() && JniIclient.allContacts.isEmpty() && JniIclient.currentSessions.isEmpty());
        assertEquals(-1, client.myUserId);
        assertEquals(0, client.getconnectionstatus(0));
    }

    @Test
    public void conferenceIdsBelongToTheUserAndRestartAfterReset() {
        // For user 3 the high 32 bits hold 3 and the low part starts at 0x0A and counts up by one;
        // 0x40000000A carries 4, so it is not this user's.
        long first = client.getNewConferenceId();
        assertEquals(0x30000000AL, first);
        assertEquals(0x30000000BL, client.getNewConferenceId());
        assertTrue(client.isMyconference(first));
        assertFalse(client.isMyconference(0x40000000AL));
        // reset restarts the counter, so once the user id is set back to 3 the first id repeats.
        client.reset();
        client.myUserId = 3;
        assertEquals(first, client.getNewConferenceId());
    }

    @Test
    public void acceptedInviteOpensPrivateConferenceThatEndsWithItsLastPeer() {
        // The invite names its sender and conference 99, and is keyed by that conference id.
        deliver("Invite:0,Bob,5,99");
        JniIclient.CurrentInviteData invite = JniIclient.allInvites.get(99L);
        assertEquals("Invite received From Bob into Conf 99", invite.text);

        // Accepting it creates a private conference named after the sender with permission 2,
        // active but absent from the conferences list.
        client.handleInvite(invite, true);
        deliver();
        JniIclient.ConferenceData conf = JniIclient.allConferences.get(99L);
        assertEquals("Private:Bob", conf.name);
        assertEquals(2, conf.permission);
        assertFalse(JniIclient.conferences.contains(conf));
        assertTrue(JniIclient.allActiveConferences.containsKey(99L));

        // Participants 3 and 5 join and then 5 leaves; with the last peer gone, the conference
        // leaves both maps.
        deliver("CFParts:99,1,3", "CFParts:99,1,5", "CFParts:99,0,5");
        assertNull(JniIclient.allConferences.get(99L));
        assertFalse(JniIclient.allActiveConferences.containsKey(99L));
    }

    @Test
    public void contactGoesOfflineAndMalformedNamesAreDropped() {
        // ContactUpdate sets status 1 and removes the contact from the online list; the nameless
        // conference and the one with id 4294967296, which is 2^32, are both dropped.
        deliver("Contact:Bob(5/1){status=4;ivp=0:0:0:5}", "ContactUpdate:5,1,0", "Conference:(8)", "Conference:Big(4294967296)");
        assertEquals(1, JniIclient.allContacts.get(5L).status);
        assertTrue(JniIclient.onlineContacts.isEmpty());
        assertTrue(JniIclient.allConferences.isEmpty());
    }

    @Test
    public void onlyTheMainConnectionsDataReadyPausesMedia() {
        // Data ready on the main connection sets the flag and unmutes outgoing audio; with a final
        // 0 the flag clears and outgoing audio reports muted.
        deliver("DataReady:0,0,1");
        assertTrue(client.mainConnectionDataReady);
        assertEquals(0, client.isoutgoingaudiomuted(0));
        deliver("DataReady:0,0,0");
        assertFalse(client.mainConnectionDataReady);
        assertEquals(1, client.isoutgoingaudiomuted(0));
    }

    @Test
    public void hybridStatusIsKeptApartFromTheMainConnection() {
        ((CCPanelApp) RuntimeEnvironment.getApplication()).setAppMode(CCPanelSettings.APP_MODE_HYBRID);
        // Hybrid mode is set just before updateStatus, and the main connection reads online while
        // the hybrid status stays 0.
        client.updateStatus();
        assertEquals(JniIclient.CLIENTSTATUS_ONLINE, client.mainConnectionStatus);
        assertEquals(0, client.hybridConnectionStatus);
    }
}
