/*
 * Contract for handing an Android Message to processMessage.
 */
package com.elnelor.mobile.ccpanel;

import android.os.Message;

public interface ActiveActivity {
    void processMessage(Message message);
}
