/*
 * Request body for postPayload. Gson writes its two private fields under their field names.
 */
package com.elnelor.mobile.ccpanel.skyport;

/**
 * No getters, so the constructor is the only way to set the fields.
 */
public class SkyPortProfilePayload {

    private String vicUuid;
    private VirtualClientSkyPortProfileData virtualClientProfileData;

    public SkyPortProfilePayload(String vicUuid, VirtualClientSkyPortProfileData virtualClientProfileData) {
        this.vicUuid = vicUuid;
        this.virtualClientProfileData = virtualClientProfileData;
    }
}
