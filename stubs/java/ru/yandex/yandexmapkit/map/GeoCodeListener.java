// Stand-in for the Yandex MapKit GeoCodeListener: hears the answer of Downloader.getGeoCode, on
// the UI thread.
package ru.yandex.yandexmapkit.map;

public interface GeoCodeListener {

    boolean onFinishGeoCode(GeoCode geoCode);
}
