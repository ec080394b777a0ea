/*
 * Gson model of a license response: a list of promo code strings plus two license flags.
 */
package com.elnelor.mobile.ccpanel.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PromoCode {

    /**
     * Stays null, not empty, when the JSON has no promoCode key.
     */
    @Expose
    @SerializedName("promoCode")
    private List<String> promoCode = null;

    @Expose
    @SerializedName("LQ-License")
    private Boolean lQLicense;

    @Expose
    @SerializedName("EHX-License")
    private Boolean eHXLicense;

    public List<String> getPromoCode() {
        return promoCode;
    }

    public void setPromoCode(List<String> promoCode) {
        this.promoCode = promoCode;
    }

    public Boolean getLQLicense() {
        return lQLicense;
    }

    public void setLQLicense(Boolean lQLicense) {
        this.lQLicense = lQLicense;
    }

    public Boolean getEHXLicense() {
        return eHXLicense;
    }

    public void setEHXLicense(Boolean eHXLicense) {
        this.eHXLicense = eHXLicense;
    }
}
