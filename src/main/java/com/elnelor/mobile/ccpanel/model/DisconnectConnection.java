/*
 * One process-wide holder for a disconnect message and a flag, with Gson field mappings so the
 * same shape can be read from JSON.
 */
package com.elnelor.mobile.ccpanel.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DisconnectConnection {

    /**
     * Created eagerly, and getInstance returns this same object on every call.
     */
    private static DisconnectConnection disObject = new DisconnectConnection();
    @Expose
    @SerializedName("disconnect_msg")
    private String disConnectMessage;

    /**
     * Boxed Boolean, so it stays null until it is set or read from a "flag" key, which differs
     * from false.
     */
    @Expose
    @SerializedName("flag")
    private Boolean remoteLogoutDialogFlag;

    public Boolean getRemoteLogoutDialogFlag() {
        return remoteLogoutDialogFlag;
    }

    public void setRemoteLogoutDialogFlag(Boolean remoteLogoutDialogFlag) {
        this.remoteLogoutDialogFlag = remoteLogoutDialogFlag;
    }

    /**
     * Gson's fromJson builds a separate object; the shared one changes only through its setters.
     */
    public static DisconnectConnection getInstance() {
        return disObject;
    }

    public String getDisConnectMessage() {
        return disConnectMessage;
    }

    public void setDisConnectMessage(String disConnectMessage) {this.disConnectMessage = disConnectMessage;}
}
