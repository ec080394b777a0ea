/*
 * Callback that Keyset.notifyListener invokes on the main thread with the changed keyset.
 */
package com.elnelor.mobile.ccpanel;

public interface KeysetListener {
    void onKeysetChanged(Keyset keyset);
}
