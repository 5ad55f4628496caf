package com.fenvadex.android.inJobber.utils;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.fenvadex.android.inJobber.R;
import com.fenvadex.android.inJobber.view.activity.YandexMapsActivity;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.map.GeoCode;
import ru.yandex.yandexmapkit.map.GeoCodeListener;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

/**
 * The point chosen on YandexMapsActivity's map: a tap moves the marker there and the geocoder's
 * name for it goes into the activity's location text. With single taps off it only shows a point.
 */
public class GeoCodeOverlay extends Overlay implements GeoCodeListener {
    private Context context;
    private GeoPoint point;
    private boolean singleTapWorking = true;

    public GeoCodeOverlay(Context context, MapController mapController) {
        super(mapController);
        this.context = context;
    }

    @Override
    public boolean onSingleTapUp(float x, float y) {
        if (!singleTapWorking)
            return false;
        setPoint(getMapController().getGeoPoint(new ScreenPoint(x, y)));
        getMapController().getDownloader().getGeoCode(this, point);
        return true;
    }

    /**
     * Answered on the UI thread by the downloader.
     */
    @Override
    public boolean onFinishGeoCode(GeoCode geoCode) {
        ((YandexMapsActivity) context).setTxLocation(geoCode.getDisplayName());
        return true;
    }

    public void setSingleTapWorking(boolean singleTapWorking) {
        this.singleTapWorking = singleTapWorking;
    }

    public void setPoint(GeoPoint point) {
        this.point = point;
        clearOverlayItems();
        addOverlayItem(new OverlayItem(point, ContextCompat.getDrawable(context, R.drawable.ic_svg_location)));
    }

    public GeoPoint getPoint() {
        return point;
    }
}
