// Stand-in for the Baidu location SDK's LocationClientOption, written from this app's calls.
package com.baidu.location;

/** Settings for a LocationClient. */
public class LocationClientOption {

    /** How the fix is obtained. The stand-in always asks every platform provider it can. */
    public enum LocationMode {
        Battery_Saving
    }

    LocationMode locationMode = LocationMode.Battery_Saving;
    String coorType;
    boolean needAddress;

    public void setLocationMode(LocationMode mode) {
        locationMode = mode;
    }

    /**
     * Records the coordinate system asked for. The stand-in hands on the platform's coordinates
     * (WGS84) unchanged whatever is asked.
     */
    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    /** Whether fixes should carry province, city and district (looked up with the Geocoder). */
    public void setIsNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
    }
}
