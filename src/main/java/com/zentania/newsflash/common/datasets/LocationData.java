package com.zentania.newsflash.common.datasets;

/**
 * One row of assets/locations.csv: a place name, its coordinates and its (US) state.
 */
public class LocationData {
    public String name;
    public double latitude;
    public double longitude;
    public String state;

    /**
     * Fields stay null and 0.0 until they are filled in after construction.
     */
    public LocationData() {}
}
