// Stand-in for the map SDK's location result (the SDK, its server and the GPS are not served): only the
// members this project reads.
package com.baidu.location;

public class BDLocation {
    public static final int TypeGpsLocation = 61;
    public static final int TypeCriteriaException = 62;
    public static final int TypeNetWorkLocation = 161;

    private final double longitude;
    private final double latitude;
    private final String addrStr;
    private final int locType;
    private final String locTypeDescription;

    BDLocation(double longitude, double latitude, String addrStr, int locType, String locTypeDescription) {
        this.longitude = longitude;
        this.latitude = latitude;
        this.addrStr = addrStr;
        this.locType = locType;
        this.locTypeDescription = locTypeDescription;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public String getAddrStr() {
        return addrStr;
    }

    public int getLocType() {
        return locType;
    }

    public String getLocTypeDescription() {
        return locTypeDescription;
    }
}
