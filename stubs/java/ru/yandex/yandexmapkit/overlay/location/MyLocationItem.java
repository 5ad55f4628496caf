// Stand-in for the Yandex MapKit MyLocationItem: the map item at the device's location.
package ru.yandex.yandexmapkit.overlay.location;

import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class MyLocationItem extends OverlayItem {

    public MyLocationItem(GeoPoint geoPoint) {
        super(geoPoint, null);
    }
}
