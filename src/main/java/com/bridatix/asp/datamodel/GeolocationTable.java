package com.bridatix.asp.datamodel;

/**
 * Place names already looked up for a latitude/longitude.
 */
public class GeolocationTable extends MediaTable {

    private static final GeolocationTable INSTANCE = new GeolocationTable();

    public static GeolocationTable getInstance() {
        return INSTANCE;
    }

    private GeolocationTable() {
        super("geolocation", "GEO_LOCATION", "GEO_LOCATION", null);
    }
}
