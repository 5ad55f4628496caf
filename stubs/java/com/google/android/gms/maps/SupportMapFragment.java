// Stand-in for the Google Maps SupportMapFragment: a support Fragment (usable from a <fragment>
// tag) whose view shows its GoogleMap stand-in: a plain background with each marker drawn as a
// dot at its point, where a tap is a map click at the tapped point. The map is handed to
// getMapAsync callbacks on the main looper, after the caller's onCreate has finished.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.MarkerOptions;

public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        map.view = new MapSurface(inflater.getContext(), map);
        return map.view;
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    /** Test hook: the fragment's map, e.g. for performMyLocationChange. */
    public GoogleMap getMap() {
        return map;
    }

    private static class MapSurface extends View {

        private final GoogleMap map;
        private final GestureDetector gestureDetector;
        private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        MapSurface(Context context, final GoogleMap map) {
            super(context);
            this.map = map;
            setBackgroundColor(0xFFE8E4D8);
            markerPaint.setColor(0xFFD32F2F);
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    return true;
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    map.performMapClick(map.toLatLng(e.getX(), e.getY(), getWidth(), getHeight()));
                    return true;
                }
            });
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return gestureDetector.onTouchEvent(event);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float radius = 8 * getResources().getDisplayMetrics().density;
            for (MarkerOptions marker : map.getMarkers()) {
                PointF at = map.toScreen(marker.getPosition(), getWidth(), getHeight());
                canvas.drawCircle(at.x, at.y, radius, markerPaint);
            }
        }
    }
}
