// Stand-in for the Yandex MapKit OnMapListener: registered with MapController.addMapListener, it
// hears every change of the map's position or zoom.
package ru.yandex.yandexmapkit.map;

public interface OnMapListener {

    void onMapActionEvent(MapEvent mapEvent);
}
