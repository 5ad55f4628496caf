// Stand-in for the Yandex MapKit OnMyLocationListener: hears each new device location.
package ru.yandex.yandexmapkit.overlay.location;

public interface OnMyLocationListener {

    void onMyLocationChange(MyLocationItem myLocationItem);
}
