// Stand-in for the Yandex MapKit MapController: keeps the map's centre and zoom, tells map
// listeners of every change, and converts between points and view pixels with a plain linear
// projection around the centre (256 * 2^zoom pixels for 360 degrees). Nothing is animated: the
// "animation" methods move at once.
package ru.yandex.yandexmapkit;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.map.MapEvent;
import ru.yandex.yandexmapkit.map.OnMapListener;
import ru.yandex.yandexmapkit.net.Downloader;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

/**
 * Keeps one centre and zoom, which both projection methods and scrollBy read. A drag moves the
 * centre to the point under the shifted middle of the view. setPositionNoAnimationTo reports
 * MSG_SCALE_END when the zoom changed and MSG_SCROLL_END otherwise. Listeners are called over a
 * copy of the list, so a listener may add another listener during an event.
 */
public class MapController {

    private final MapView mapView;
    private final OverlayManager overlayManager;
    private final Downloader downloader;
    private final List<OnMapListener> mapListeners = new ArrayList<>();
    private GeoPoint center = new GeoPoint(0, 0);
    private float zoom = 10;

    MapController(MapView mapView) {
        this.mapView = mapView;
        overlayManager = new OverlayManager(this);
        downloader = new Downloader(mapView.getContext());
    }

    public MapView getMapView() {
        return mapView;
    }

    public OverlayManager getOverlayManager() {
        return overlayManager;
    }

    public Downloader getDownloader() {
        return downloader;
    }

    public void addMapListener(OnMapListener listener) {
        mapListeners.add(listener);
    }

    public GeoPoint getMapCenter() {
        return center;
    }

    public float getZoomCurrent() {
        return zoom;
    }

    public void setPositionAnimationTo(GeoPoint geoPoint) {
        setPositionNoAnimationTo(geoPoint, zoom);
    }

    public void setPositionAnimationTo(GeoPoint geoPoint, float zoom) {
        setPositionNoAnimationTo(geoPoint, zoom);
    }

    public void setPositionNoAnimationTo(GeoPoint geoPoint, float zoom) {
        boolean scaled = zoom != this.zoom;
        center = geoPoint;
        this.zoom = zoom;
        mapView.invalidate();
        fireMapEvent(scaled ? MapEvent.MSG_SCALE_END : MapEvent.MSG_SCROLL_END);
    }

    /** Moves the centre by a drag of (dx, dy) pixels. */
    void scrollBy(float dx, float dy) {
        ScreenPoint middle = getScreenPoint(center);
        center = getGeoPoint(new ScreenPoint(middle.getX() + dx, middle.getY() + dy));
        mapView.invalidate();
        fireMapEvent(MapEvent.MSG_SCROLL_END);
    }

    public GeoPoint getGeoPoint(ScreenPoint screenPoint) {
        double pixelsPerDegree = pixelsPerDegree();
        return new GeoPoint(center.getLat() - (screenPoint.getY() - mapView.getHeight() / 2f) / pixelsPerDegree,
                center.getLon() + (screenPoint.getX() - mapView.getWidth() / 2f) / pixelsPerDegree);
    }

    public ScreenPoint getScreenPoint(GeoPoint geoPoint) {
        double pixelsPerDegree = pixelsPerDegree();
        return new ScreenPoint((float) (mapView.getWidth() / 2f + (geoPoint.getLon() - center.getLon()) * pixelsPerDegree),
                (float) (mapView.getHeight() / 2f - (geoPoint.getLat() - center.getLat()) * pixelsPerDegree));
    }

    private double pixelsPerDegree() {
        return 256 * Math.pow(2, zoom) / 360;
    }

    private void fireMapEvent(int msg) {
        MapEvent event = new MapEvent(msg);
        for (OnMapListener listener : new ArrayList<>(mapListeners)) {
            listener.onMapActionEvent(event);
        }
    }
}
