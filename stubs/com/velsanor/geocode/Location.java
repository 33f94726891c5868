// Stand-in for com.velsanor.geocode.Location from the unshipped Velsanor geocoding library.
package com.velsanor.geocode;

/**
 * What is known about a remote address without a lookup: the host name is the address itself
 * ("" when none), the domain is "", every other field is null and both coordinates are 0
 * (unknown).
 */
public class Location {
    private String hostName;

    Location(String ip) {
        hostName = (ip == null ? "" : ip);
    }

    public String getAreaCode() {
        return null;
    }

    public String getCity() {
        return null;
    }

    public String getCountryCode() {
        return null;
    }

    public String getDmaCode() {
        return null;
    }

    public String getHostDomain() {
        return "";
    }

    public String getHostName() {
        return hostName;
    }

    public float getLatitude() {
        return 0.0f;
    }

    public float getLongitude() {
        return 0.0f;
    }

    public String getOrganization() {
        return null;
    }

    public String getPostalCode() {
        return null;
    }

    public String getState() {
        return null;
    }
}
