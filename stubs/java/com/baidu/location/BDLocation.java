// Stand-in for the Baidu location SDK's BDLocation, written from this app's calls.
package com.baidu.location;

/** One location fix: coordinates plus, when an address was asked for and found, its parts. */
public class BDLocation {

    private final double latitude, longitude;
    private final String province, city, district;

    BDLocation(double latitude, double longitude, String province, String city, String district) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.province = province;
        this.city = city;
        this.district = district;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** The province (admin area), or null when no address is known. */
    public String getProvince() {
        return province;
    }

    /** The city (locality), or null when no address is known. */
    public String getCity() {
        return city;
    }

    /** The district (sub-locality), or null when no address is known. */
    public String getDistrict() {
        return district;
    }
}
