// Stand-in for the Yandex MapKit OverlayManager: the map's overlays, bottom to top, starting
// with the my-location overlay.
package ru.yandex.yandexmapkit;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.location.MyLocationOverlay;

public class OverlayManager {

    private final MapController mapController;
    private final MyLocationOverlay myLocation;
    private final List<Overlay> overlays = new ArrayList<>();

    OverlayManager(MapController mapController) {
        this.mapController = mapController;
        myLocation = new MyLocationOverlay(mapController);
        overlays.add(myLocation);
    }

    /** Adds the overlay on top; an overlay already on the map stays where it is. */
    public void addOverlay(Overlay overlay) {
        if (!overlays.contains(overlay)) {
            overlays.add(overlay);
        }
        mapController.getMapView().invalidate();
    }

    public MyLocationOverlay getMyLocation() {
        return myLocation;
    }

    List<Overlay> getOverlays() {
        return overlays;
    }
}
