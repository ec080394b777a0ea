package com.elnelor.mobile.ccpanel;

/**
 * A keyset of an LQ channel. Its four key positions (KP_*) each get a ChannelKey type from the
 * client (KSIUpdate); a key's state and flash rate are the client's indicator of the same number
 * as its type. Presses go to the client as (global key, key position, down), as EHXKeyset sends
 * them.
 */
public class ChannelKeyset extends Keyset
{
    /**
     * Bit 7 of the client's priority value; the priority itself is in the bits below it.
     */
    public static final int PRIORITY_LOCK_BIT = 0x80;

    /**
     * The ChannelKey type of each UniversalKey, TALK to REPLYCLEAR; the volume keys have none.
     */
    private static final int[] typeFromUKey = { ChannelKey.TALK, ChannelKey.LISTEN, ChannelKey.TALKnLISTEN, ChannelKey.CALL,
            ChannelKey.NONE, ChannelKey.NONE, ChannelKey.REPLYLEFT, ChannelKey.REPLYRIGHT, ChannelKey.REPLYCLEAR };

    /**
     * All positions stay NONE until setKeysType gives them types, so no key is enabled before
     * that.
     */
    private int[] keyTypes = { ChannelKey.NONE, ChannelKey.NONE, ChannelKey.NONE, ChannelKey.NONE };
    private long conferenceId = 0;
    private int conferenceAudioLevel = 0;

    public ChannelKeyset(int globalKey, String label, boolean isEnabled)
    {
        super(globalKey, true, label, isEnabled);
    }

    public void setKeysType(int type0, int type1, int type2, int type3)
    {
        keyTypes = new int[] { type0, type1, type2, type3 };
    }

    /**
     * The position must be 0 to 3; the array always holds exactly four types.
     */
    public int getKeyType(int position) { return keyTypes[position]; }

    public void setConference(long confId) { conferenceId = confId; }

    /**
     * A conference id of 0 means none, so "CH" shows only while a conference is set.
     */
    public String getTypeString() { return conferenceId != 0 ? "CH" : ""; }

    public boolean isKeysetEnable()
    {
        // Enabled needs both this keyset's flag and the client reporting the key online.
        return isEnabled && myApp.jniIClient.iskeyonline(globalKey);
    }

    public boolean isKeyEnable(int position)
    {
        return keyTypes[position] != ChannelKey.NONE && isKeysetEnable();
    }

    /**
     * Talk and listen keys latch; call, event, rmk and reply keys are momentary.
     */
    public boolean isKeyLatchable(int keyType)
    {
        return keyType == ChannelKey.TALK || keyType == ChannelKey.LISTEN || keyType == ChannelKey.TALKnLISTEN;
    }

    /**
     * A key held down draws as on; otherwise it shows its indicator. The option keys (isOptionKey)
     * are read the same way.
     */
    public int getKeyStateByPosition(int position, boolean isDown, boolean isOptionKey)
    {
        if (isDown)
            return 1;
        // A NONE position draws as off, without asking for an indicator state.
        return keyTypes[position] == ChannelKey.NONE ? 0 : getIntercomState(keyTypes[position]);
    }

    public int getFlashRateByPosition(int position)
    {
        return keyTypes[position] == ChannelKey.NONE ? 0 : getFlashRate(keyTypes[position]);
    }

    /**
     * A latch follows the drawn state only after the client reported an indicator, so a latch the
     * user just set is not undone by a redraw before the client answered. The client's state can
     * only undo a latch: only the user latches (swipe or option key), so a key held down, which
     * draws as on, is not latched and its release still reaches the client.
     */
    public void setLatchIfDirty(int position, boolean state)
    {
        if (isDirty[position]) {
            isLatched[position] &= state;
            isDirty[position] = false;
        }
    }

    public void updateIndicator(int indicator, int state)
    {
        XLog.v("ChannelKeyset", "updateIndicator keyset:" + globalKey + " i:" + indicator + " s:" + state);
        // Every position is marked dirty whatever indicator changed; the indicator and state are
        // only logged.
        for (int i = 0; i < KP_KEYNUMBER; i++)
            isDirty[i] = true;
        notifyListener();
    }

    /**
     * Remote mic kill: the talk keys are released and unlatched.
     */
    public void rmk()
    {
        for (int i = 0; i < KP_KEYNUMBER; i++) {
            // LISTEN keys are left as they are.
            if (keyTypes[i] == ChannelKey.TALK || keyTypes[i] == ChannelKey.TALKnLISTEN) {
                isLatched[i] = false;
                updateKey(i, false);
            }
        }
    }

    /**
     * With withLock the client's value keeps its lock bit (PRIORITY_LOCK_BIT), e.g. 0x82 for a
     * locked priority 2; without it only the priority is given.
     */
    public int getCurrentPriority(boolean withLock)
    {
        int priority = myApp.jniIClient.getcurrentpriority(globalKey, withLock);
        return withLock ? priority : priority & ~PRIORITY_LOCK_BIT;
    }

    public void setCurrentPriority(int priority) { myApp.jniIClient.setcurrentpriority(globalKey, priority); }

    public void setCurrentVolume(int volume) { myApp.jniIClient.setcurrentvolume(globalKey, volume); }

    public int getConferenceAudioLevel() { return conferenceAudioLevel; }

    /**
     * Polled by KeysetsAdapter; the keyset is redrawn only when the level changed.
     */
    public void updateConferenceAudioLevel()
    {
        int level = myApp.jniIClient.getconfaudiolevel(globalKey);
        if (level != conferenceAudioLevel) {
            conferenceAudioLevel = level;
            notifyListener();
        }
    }

    @Override
    public void updateKey(int key, boolean isDown)
    {
        // The client gets 1 for down and 0 for up.
        myApp.jniIClient.updatekey(globalKey, key, isDown ? 1 : 0);
    }

    /**
     * Toggle actions come from the option keys: a latchable key flips its latch on the press, any
     * other key is held from the press to the release.
     */
    public void updateKeyPositionByAction(int position, int action)
    {
        boolean latchable = isKeyLatchable(keyTypes[position]);
        switch (action)
        {
            case KeyAction.RELEASE:
            case KeyAction.SAFERELEASE:
                updateKey(position, false);
                break;

            case KeyAction.ACTIVATE:
                updateKey(position, true);
                break;

            case KeyAction.CLICK:
                // A click is a press immediately followed by a release.
                updateKey(position, true);
                updateKey(position, false);
                break;

            case KeyAction.TOGGLEDOWN:
                // For a latchable key, the first toggle latches it and sends down, and the next
                // unlatches it and sends up. TOGGLEUP then sends nothing, so the latch holds.
                if (latchable)
                    isLatched[position] = !isLatched[position];
                updateKey(position, !latchable || isLatched[position]);
                break;

            case KeyAction.TOGGLEUP:
                if (!latchable)
                    updateKey(position, false);
                break;
        }
    }

    /**
     * Acts on the position holding the universal key's type; nothing when no position has it.
     */
    @Override
    public void updateUKeyByAction(int index, int action)
    {
        // The index must be 0 to 8, the UniversalKey order of typeFromUKey.
        int type = typeFromUKey[index];
        for (int i = 0; i < KP_KEYNUMBER; i++) {
            // The NONE check keeps the volume keys from matching positions without a type. Only
            // the first position with the type acts.
            if (type != ChannelKey.NONE && keyTypes[i] == type) {
                updateKeyPositionByAction(i, action);
                return;
            }
        }
    }
}
