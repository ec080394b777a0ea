/*
 * Constructor-only pair of ints that Gson writes into SkyPortProfilePayload. Being primitive, both
 * fields are always serialized, unlike the nullable ones in VirtualClientProfileData.
 */
package com.elnelor.mobile.ccpanel.skyport;

public class VirtualClientSkyPortProfileData {

    private int networkquality, preferedrole;

    public VirtualClientSkyPortProfileData(int networkquality, int preferedrole) {
        this.networkquality = networkquality;
        this.preferedrole = preferedrole;
    }
}
