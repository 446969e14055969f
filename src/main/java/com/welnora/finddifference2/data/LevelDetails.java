/*
 * Holds the credit fields of one offline level. They are filled one by one through setters and
 * read through getters whose names differ from the fields they return.
 */
package com.welnora.finddifference2.data;

/**
 * The picture credits of an offline level.
 */
public class LevelDetails {
    private int id;
    private String source;
    private String attribution;
    private String url;
    private String license;
    private String licenseType;

    public void setId(int id) {
        this.id = id;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setAttribution(String attribution) {
        this.attribution = attribution;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setLicense(String license) {
        this.license = license;
    }

    public void setLicenseType(String licenseType) {
        this.licenseType = licenseType;
    }

    /**
     * Author is the attribution field; title and description below likewise return source and
     * license.
     */
    public String getAuthor() {
        return attribution;
    }

    public String getTitle() {
        return source;
    }

    public String getDescription() {
        return license;
    }

    public String getPictureUrl() {
        return url;
    }

    /**
     * The licence version ("2.0", "unsplash", ...) that picks the licence link.
     */
    public String getLicenseType() {
        return licenseType;
    }
}
