package com.elnelor.mobile.ccpanel.skyport;

/**
 * Gson model of one SkyPort profile as the backend lists it; the port comes as text.
 */
public class SkyPortProfilesListData {

    private String vicUuid;
    private String deviceName;
    private String dns;
    /**
     * Kept as the text the backend sends; StartActivity parses it when connecting.
     */
    private String port;
    /**
     * The only field with a setter, so it can be filled in after Gson has parsed the rest.
     */
    private VirtualClientProfileData virtualClientProfileData;

    public String getVicUuid() {
        return vicUuid;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDns() {
        return dns;
    }

    public String getPort() {
        return port;
    }

    public VirtualClientProfileData getVirtualClientProfileData() {
        return virtualClientProfileData;
    }

    public void setVirtualClientProfileData(VirtualClientProfileData virtualClientProfileData) {
        this.virtualClientProfileData = virtualClientProfileData;
    }
}
