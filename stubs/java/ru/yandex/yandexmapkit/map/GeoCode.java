// Stand-in for the Yandex MapKit GeoCode: the name of a place and its point, as found by the
// geocoder (Downloader.getGeoCode).
package ru.yandex.yandexmapkit.map;

import ru.yandex.yandexmapkit.utils.GeoPoint;

public class GeoCode {

    private String displayName;
    private GeoPoint geoPoint;

    public GeoCode() {
    }

    public GeoCode(String displayName, GeoPoint geoPoint) {
        this.displayName = displayName;
        this.geoPoint = geoPoint;
    }

    public String getDisplayName() {
        return displayName;
    }

    public GeoPoint getGeoPoint() {
        return geoPoint;
    }
}
