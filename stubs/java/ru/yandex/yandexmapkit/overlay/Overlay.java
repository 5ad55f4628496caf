// Stand-in for the Yandex MapKit Overlay: a layer of OverlayItems on the map. It draws its items
// as plain markers and takes the map's single taps: onSingleTapUp shows the balloon of the item
// under the tap. Subclasses (e.g. a geocoding overlay) override onSingleTapUp and turn the tap
// into a point with getMapController().getGeoPoint(new ScreenPoint(x, y)).
package ru.yandex.yandexmapkit.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class Overlay {

    /** Size in pixels of a marker whose drawable has no size of its own. */
    private static final int MARKER_SIZE = 48;

    private final MapController mapController;
    private final List<OverlayItem> items = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Overlay(MapController mapController) {
        this.mapController = mapController;
        paint.setColor(0xFF1E88E5);
    }

    public MapController getMapController() {
        return mapController;
    }

    public void addOverlayItem(OverlayItem item) {
        items.add(item);
        mapController.getMapView().invalidate();
    }

    public void clearOverlayItems() {
        items.clear();
        mapController.getMapView().invalidate();
    }

    public List<OverlayItem> getOverlayItems() {
        return items;
    }

    /**
     * A single tap on the map at view coordinates (x, y). Returns true when the tap was used, which
     * stops it from reaching the overlays below.
     */
    public boolean onSingleTapUp(float x, float y) {
        for (int i = items.size() - 1; i >= 0; i--) {
            OverlayItem item = items.get(i);
            BalloonItem balloonItem = item.getBalloonItem();
            if (balloonItem != null && isHit(item, x, y)) {
                mapController.getMapView().showBalloon(balloonItem);
                return true;
            }
        }
        return false;
    }

    /** Draws every item: its drawable stands on the point; an item without one is a dot. */
    public void draw(Canvas canvas) {
        for (OverlayItem item : items) {
            ScreenPoint p = mapController.getScreenPoint(item.getGeoPoint());
            Drawable drawable = item.getDrawable();
            if (drawable == null) {
                canvas.drawCircle(p.getX(), p.getY(), MARKER_SIZE / 4f, paint);
            } else {
                int w = width(drawable);
                int h = height(drawable);
                int left = Math.round(p.getX() - w / 2f);
                int top = Math.round(p.getY() - h);
                drawable.setBounds(left, top, left + w, top + h);
                drawable.draw(canvas);
            }
        }
    }

    private boolean isHit(OverlayItem item, float x, float y) {
        ScreenPoint p = mapController.getScreenPoint(item.getGeoPoint());
        Drawable drawable = item.getDrawable();
        if (drawable == null) {
            return Math.abs(x - p.getX()) <= MARKER_SIZE / 2f && Math.abs(y - p.getY()) <= MARKER_SIZE / 2f;
        }
        return Math.abs(x - p.getX()) <= width(drawable) / 2f && y <= p.getY() && y >= p.getY() - height(drawable);
    }

    private static int width(Drawable drawable) {
        return drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : MARKER_SIZE;
    }

    private static int height(Drawable drawable) {
        return drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : MARKER_SIZE;
    }
}
