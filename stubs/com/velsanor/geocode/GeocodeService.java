// Stand-in for com.velsanor.geocode.GeocodeService from the unshipped Velsanor geocoding library.
package com.velsanor.geocode;

/**
 * A plain stand-in: no lookup is done, so every location is unknown apart from the address itself.
 */
public class GeocodeService {
    static private final GeocodeService service = new GeocodeService();

    static public GeocodeService getService() {
        return service;
    }

    private GeocodeService() { }

    /**
     * @param ip the remote address (may be null)
     * @return a location that is never null
     */
    public Location getLocation(String ip) {
        return new Location(ip);
    }
}
