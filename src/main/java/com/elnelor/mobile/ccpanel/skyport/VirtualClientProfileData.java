/*
 * Gson model of one profile's two integer settings, network quality and preferred role.
 */
package com.elnelor.mobile.ccpanel.skyport;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class VirtualClientProfileData {

    /**
     * Boxed Integer, so a missing key leaves null rather than 0.
     */
    @Expose
    @SerializedName("networkquality")
    private Integer networkquality;

    /**
     * The JSON key must keep this exact spelling to match.
     */
    @Expose
    @SerializedName("preferedrole")
    private Integer preferedrole;

    public Integer getNetworkquality() {
        return networkquality;
    }

    public void setNetworkquality(Integer networkquality) {
        this.networkquality = networkquality;
    }

    public Integer getPreferedrole() {
        return preferedrole;
    }

    public void setPreferedrole(Integer preferedrole) {
        this.preferedrole = preferedrole;
    }
}
