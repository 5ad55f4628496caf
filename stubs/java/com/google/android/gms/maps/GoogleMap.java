// Stand-in for the Google Maps GoogleMap: a plain model of a map that keeps its markers and camera,
// calls the app's listeners and converts between points and view pixels with a plain linear
// projection around the camera (256 * 2^zoom pixels for 360 degrees). Its view, made by
// SupportMapFragment, draws the markers and turns a tap into a map click. The device's location
// has no source here: performMyLocationChange feeds it.
package com.google.android.gms.maps;

import android.graphics.PointF;
import android.location.Location;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    private final List<MarkerOptions> markers = new ArrayList<>();
    private OnMapClickListener onMapClickListener;
    private OnMyLocationChangeListener onMyLocationChangeListener;
    private LatLng cameraTarget = new LatLng(0, 0);
    private float cameraZoom = 3;
    View view;

    GoogleMap() {
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        onMyLocationChangeListener = listener;
    }

    /** The my-location layer of the stand-in has no source; performMyLocationChange feeds it. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void animateCamera(CameraUpdate update) {
        cameraTarget = update.target;
        cameraZoom = update.zoom;
        invalidate();
    }

    public void addMarker(MarkerOptions options) {
        markers.add(options);
        invalidate();
    }

    public void clear() {
        markers.clear();
        invalidate();
    }

    /** The user taps the map at latLng (the map's view calls it for a tap; also a test hook). */
    public void performMapClick(LatLng latLng) {
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(latLng);
        }
    }

    /** Test hook: the device reports a new location. */
    public void performMyLocationChange(Location location) {
        if (onMyLocationChangeListener != null) {
            onMyLocationChangeListener.onMyLocationChange(location);
        }
    }

    /** The markers on the map, as its view draws them. */
    public List<MarkerOptions> getMarkers() {
        return markers;
    }

    public LatLng getCameraTarget() {
        return cameraTarget;
    }

    public float getCameraZoom() {
        return cameraZoom;
    }

    /** The point at (x, y) of a view of the given size that shows this map. */
    LatLng toLatLng(float x, float y, int width, int height) {
        double pixelsPerDegree = pixelsPerDegree();
        return new LatLng(cameraTarget.latitude - (y - height / 2f) / pixelsPerDegree,
                cameraTarget.longitude + (x - width / 2f) / pixelsPerDegree);
    }

    /** Where the point stands on a view of the given size that shows this map. */
    PointF toScreen(LatLng latLng, int width, int height) {
        double pixelsPerDegree = pixelsPerDegree();
        return new PointF((float) (width / 2f + (latLng.longitude - cameraTarget.longitude) * pixelsPerDegree),
                (float) (height / 2f - (latLng.latitude - cameraTarget.latitude) * pixelsPerDegree));
    }

    private double pixelsPerDegree() {
        return 256 * Math.pow(2, cameraZoom) / 360;
    }

    private void invalidate() {
        if (view != null) {
            view.invalidate();
        }
    }
}
