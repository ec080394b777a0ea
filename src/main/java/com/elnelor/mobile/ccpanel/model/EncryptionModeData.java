/*
 * Process-wide holder for one integer encryption mode, mapped from a JSON "flag" key.
 */
package com.elnelor.mobile.ccpanel.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EncryptionModeData {

    private static EncryptionModeData encryptionModeDataObject = new EncryptionModeData();
    /**
     * Defaults to 0 until set. The serialized name, not the capitalised field name, decides the
     * JSON key.
     */
    @Expose
    @SerializedName("flag")
    private int EncryptionModeValue = 0;

    public static EncryptionModeData getInstance() {
        return encryptionModeDataObject;
    }

    public int getEncryptionModeValue() {
        return EncryptionModeValue;
    }

    public void setEncryptionModeValue(int encryptionModeValue) {
        EncryptionModeValue = encryptionModeValue;
    }
}
