/*
 * Callback contract with two notifications: one when a user is deleted, and one when Firebase data
 * changes, with a Boolean flag.
 */
package com.elnelor.mobile.ccpanel;

public interface Store2ManagerDelegate {
    void userDeleted();
    void firebaseDataUpdated(Boolean firebase);
}
