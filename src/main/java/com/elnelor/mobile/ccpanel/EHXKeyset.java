/*
 * Keyset for an EHX intercom key: it registers its global key with the native client when built,
 * reads its selection bits back from that client, and turns universal-key actions into down/up key
 * events sent through updateKey.
 */
package com.elnelor.mobile.ccpanel;

public class EHXKeyset extends Keyset
{

    public EHXKeyset(int globalKey, boolean isPrimary, String label, boolean isEnabled)
    {
        super(globalKey, isPrimary, label, isEnabled);
        myApp.jniIClient.createkey(isPrimary ? 1 : 0, getGlobalKey());
    }

    @Override
    public void updateIndicator()
    {
        XLog.v("EHXKeyset", "updateIndicator keyset:"+globalKey);
        int state = myApp.jniIClient.getintercomstate(globalKey, EclIndicator.SELECTION);
        // Bit 0 of the selection state sets isSelected[0] and bit 1 sets isSelected[1]; for
        // example a state of 2 marks only index 1, while isSelected[2] is left unchanged.
        isSelected[1] = (state & 2)!=0;
        isSelected[0] = (state & 1)!=0;
        notifyListener();
    }

    @Override
    public boolean isEnabled()
    {
        // While a hybrid connection is up but its panel is not ready, every EHX keyset reports
        // disabled whatever its label or type.
        if (myApp.isHybridConnectionActive() && !myApp.hybridConnectionInfo.isPanelReady)
            return false;

        boolean ready = getIntercomType() != 0 && isEnabled;
        XLog.v("EHXKeyset", "isready " + ready);
        return ready;
    }

    @Override
    public void reset()
    {
        super.reset();
    }

    @Override
    public void updateKey(int key, boolean isDown)
    {
        myApp.jniIClient.updatekey(globalKey, key, isDown ? 1 : 0);
    }

    @Override
    public boolean isReplyKey()
    {
        return globalKey == defaultReplyGlobalKey;
    }

    /**
     * Both tables are indexed by UniversalKey values 0 to 8: the first gives the key number sent
     * to updateKey, the second marks which indices (TALK, LISTEN, TALKnLISTEN) act on SAFERELEASE.
     */
    private int[] keyOffsetFromUKey = { 0, 1, 0, 50, 3, 2, 3, 2, 1 };
    private boolean[] useSafeRelease = { true, true, true, false, false, false, false, false, false };

    @Override
    public void updateUKeyByAction(int index, int action)
    {
        int offsetKey = keyOffsetFromUKey[index];
        if (offsetKey < 0)
            return;

        switch (action)
        {
            case KeyAction.RELEASE:
                // UKBASENUMBER shares index 3 with CALL, so CALL drives both secondary keys (2 and
                // 3) instead of its table entry.
                if (index == UniversalKey.UKBASENUMBER)
                {
                    updateKey(KP_SEC_RIGHT, false);
                    updateKey(KP_SEC_LEFT, false);
                }
                else
                    updateKey(offsetKey, false);
                break;

            case KeyAction.SAFERELEASE:
                if (useSafeRelease[index])
                {
                    // Safe release sends two downs then one up for the same key, e.g. LISTEN sends
                    // key 1 down, down, up.
                    updateKey(offsetKey, true);
                    updateKey(offsetKey, true);
                    updateKey(offsetKey, false);
                }
                break;

            case KeyAction.ACTIVATE:
                if (index == UniversalKey.UKBASENUMBER)
                {
                    updateKey(KP_SEC_RIGHT, true);
                    updateKey(KP_SEC_LEFT, true);
                }
                else
                    updateKey(offsetKey, true);
                break;

            case KeyAction.CLICK:
                // CALL is excluded, so clicking it sends nothing.
                if (index != UniversalKey.UKBASENUMBER)
                {
                   updateKey(offsetKey, true);
                   updateKey(offsetKey, false);
                }
                break;

            case KeyAction.TOGGLEDOWN:
                break;

            case KeyAction.TOGGLEUP:
                break;
        }
    }
}
