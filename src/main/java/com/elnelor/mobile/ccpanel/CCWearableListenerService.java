/*
 * Takes commands from a paired watch, acts on the phone's connection, keys and mute state, and
 * answers with a comma-separated status line. Each message moves from its binder thread onto the
 * main thread. There handleCommand dispatches on the path and text and then calls
 * sendUpdateStatus. statusText reads the app and the keysets, and send delivers the line to each
 * connected node. The service registers itself with the app in onCreate and clears that
 * registration in onDestroy, so the app can push status while the service exists.
 */
package com.elnelor.mobile.ccpanel;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.elnelor.mobile.ccpanel.common.Constants;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.util.Arrays;

/**
 * Phone side of the watch link: the watch's commands act on the phone, and the phone's state goes
 * back to the watch as the status array laid out by the Constants.STATUS_* slots.
 */
public class CCWearableListenerService extends WearableListenerService {

    private CCPanelApp myApp;

    @Override
    public void onCreate() {
        super.onCreate();
        myApp = (CCPanelApp) getApplication();
        myApp.setMyWearableService(this);
    }

    @Override
    public void onDestroy() {
        myApp.setMyWearableService(null);
        super.onDestroy();
    }

    @Override
    public void onMessageReceived(MessageEvent event) {
        String path = event.getPath();
        // The bytes are read with the platform default charset; the commands compared below are
        // plain ASCII words such as ON, OFF or MICON.
        String text = new String(event.getData());
        // Messages arrive on a binder thread; the app's state lives on the main thread.
        new Handler(Looper.getMainLooper()).post(() -> handleCommand(path, text));
    }

    private void handleCommand(String path, String text) {
        // May be null; only the reply-key branch checks it, so the start, crown and mute commands
        // work without a reply keyset.
        Keyset reply = Keyset.GetKeySet(Keyset.currentReplyGlobalKey);
        if (Constants.START_PATH.equals(path)) {
            if (text.equals("ON") && !myApp.isConnectionActive()) {
                // The start screen connects as its own connect button does.
                StartActivity start = myApp.getStartActivity();
                if (start == null) {
                    send(Constants.NO_PARAMETERS);
                    return;
                }
                if (!myApp.audioManager.hasRecordingPermission(this)) {
                    // The connect still runs after this message, so the watch gets NO_PERMISSIONS
                    // and then the status sent at the end.
                    send(Constants.NO_PERMISSIONS); // the start screen asks for them, see below
                }
                start.performConnect();
            } else if (text.equals("OFF")) {
                MainActivity main = myApp.getMainActivity();
                if (main != null) {
                    main.performBack();
                } else {
                    // With no panel screen open there is nothing to go back from, so the app
                    // disconnects directly.
                    myApp.performDisconnect();
                }
            }
        } else if (Constants.REPLY_KEYS_PATH.equals(path) && (text.equals("NEXT") || text.equals("PREV"))) {
            // The crown steps through the stored profiles while no connection is active.
            if (!myApp.isConnectionActive()) {
                int count = Store2Manager.totalProfilesCount;
                // PREV adds count - 1 instead of subtracting 1, so the sum never goes negative.
                // With 5 profiles and id 0, PREV gives (0 + 4) % 5 = 4, and NEXT from 4 gives 5 %
                // 5 = 0.
                myApp.changeProfileId((myApp.getProfileId() + (text.equals("NEXT") ? 1 : count - 1)) % count, true, false);
            }
        } else if (Constants.REPLY_KEYS_PATH.equals(path) && reply != null) {
            // The first entry of Keyset.keySets; createKeysets fills that list with the
            // connection's keysets before adding the reply keyset.
            Keyset first = Keyset.keySets.get(0);
            switch (text) {
                case "REPLYKEYDOWN":
                case "KEYDOWN":
                    reply.updateUKeyByAction(Keyset.UniversalKey.TALK, Keyset.KeyAction.ACTIVATE);
                    break;
                case "REPLYKEYUP":
                    reply.updateUKeyByAction(Keyset.UniversalKey.TALK, Keyset.KeyAction.SAFERELEASE);
                    break;
                case "FIRSTKEYDOWN":
                    first.updateUKeyByAction(Keyset.UniversalKey.TALK, Keyset.KeyAction.ACTIVATE);
                    break;
                case "FIRSTKEYUP":
                    first.updateUKeyByAction(Keyset.UniversalKey.TALK, Keyset.KeyAction.SAFERELEASE);
                    break;
                case "LEFT":
                    reply.updateUKeyByAction(Keyset.UniversalKey.REPLYLEFT, Keyset.KeyAction.CLICK);
                    break;
                case "RIGHT":
                    reply.updateUKeyByAction(Keyset.UniversalKey.REPLYRIGHT, Keyset.KeyAction.CLICK);
                    break;
            }
        } else if (Constants.MUTE_KEYS_PATH.equals(path)) {
            if (text.startsWith("MIC")) {
                myApp.setMicMute(text.equals("MICON"));
            } else {
                myApp.setVolumeMute(text.equals("SPKON"));
            }
        }
        // Reached after each command except the missing-start-screen case, even for unknown paths
        // or texts, so the watch gets fresh state after each message.
        sendUpdateStatus();
    }

    String statusText() {
        // Slots not set below stay "0". For example, when there is no reply keyset, the reply and
        // key-1 slots, labels included, stay "0".
        String[] status = new String[Constants.STATUS_SIZE];
        Arrays.fill(status, "0");
        status[Constants.STATUS_APP_READY_IDX] = flag(!myApp.isMainActivityHidden());
        status[Constants.STATUS_APP_CONNECTACTIVE_IDX] = flag(myApp.isConnectionActive());
        status[Constants.STATUS_APP_CONNECTED_IDX] = flag(myApp.isConnected());
        Keyset reply = Keyset.GetKeySet(Keyset.currentReplyGlobalKey);
        if (reply != null) {
            // The same reading of the reply key as ReplyKeyView's: lit, flashing at rate 3, and
            // the left/right bits of state 6.
            boolean lit = (reply.getIntercomState(0) & 3) > 0;
            boolean flashing = lit && reply.getFlashRate(0) == 3;
            // Negative states count as 0. The bits are sent unshifted, so state 3 gives the left
            // slot "2" and the right slot "1".
            int leftRight = Math.max(reply.getIntercomState(6), 0);
            status[Constants.STATUS_REPLY_FLASHING_IDX] = flag(flashing);
            status[Constants.STATUS_REPLY_ON_IDX] = flag(lit && !flashing);
            status[Constants.STATUS_REPLY_LEFT_IDX] = String.valueOf(leftRight & 2);
            status[Constants.STATUS_REPLY_RIGHT_IDX] = String.valueOf(leftRight & 1);
            status[Constants.STATUS_REPLY_LABEL_IDX] = field(reply.getLabel());
            Keyset first = Keyset.keySets.get(0);
            status[Constants.STATUS_KEY_1_RED_IDX] = flag(first.getIntercomState(0) > 0);
            status[Constants.STATUS_KEY_1_GREEN_IDX] = flag(first.getIntercomState(1) > 0);
            status[Constants.STATUS_KEY_1_LABEL_IDX] = field(first.getLabel());
        }
        status[Constants.STATUS_MICMUTE_IDX] = flag(myApp.audioManager.isMicMuted);
        status[Constants.STATUS_SPKMUTE_IDX] = flag(myApp.audioManager.isVolumeMuted);
        status[Constants.STATUS_PROFILE_IDX] = field(CCPanelSettings.getInstance().getProfileName(myApp.getProfileId()));
        return TextUtils.join(",", status);
    }

    void sendUpdateStatus() {
        send(statusText());
    }

    private static String flag(boolean value) {
        return value ? "1" : "0";
    }

    /** A text field of the status: the watch splits the status on commas, so none may stand in it. */
    private static String field(String text) {
        return text.replace(',', ' ');
    }

    void send(String text) {
        // Asynchronous: the node lookup and each send finish later, and with no connected node
        // nothing is sent. The bytes use the platform default charset.
        Wearable.getNodeClient(this).getConnectedNodes().addOnSuccessListener(nodes -> {
            for (Node node : nodes) {
                Wearable.getMessageClient(this).sendMessage(node.getId(), Constants.STATUS_PATH, text.getBytes());
            }
        });
    }
}
