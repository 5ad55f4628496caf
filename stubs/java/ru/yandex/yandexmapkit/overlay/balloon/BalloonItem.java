// Stand-in for the Yandex MapKit BalloonItem: the pop-up of a map item. Its view is `model`,
// built by inflateView (called from the constructor; subclasses inflate their own layout into
// it). MapView.showBalloon adds that view over the map; setOnBalloonViewClickListener makes a
// view of it tappable and makes the listener the one that hears the balloon shown and hidden.
package ru.yandex.yandexmapkit.overlay.balloon;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import ru.yandex.yandexmapkit.utils.GeoPoint;

public class BalloonItem {

    protected ViewGroup model;
    private final GeoPoint geoPoint;
    private OnBalloonListener onBalloonListener;

    public BalloonItem(Context context, GeoPoint geoPoint) {
        this.geoPoint = geoPoint;
        inflateView(context);
    }

    public void inflateView(Context context) {
        model = new FrameLayout(context);
    }

    public GeoPoint getGeoPoint() {
        return geoPoint;
    }

    /** The balloon's view, as MapView.showBalloon shows it. */
    public ViewGroup getView() {
        return model;
    }

    public OnBalloonListener getOnBalloonListener() {
        return onBalloonListener;
    }

    public void setOnBalloonViewClickListener(int viewId, final OnBalloonListener listener) {
        onBalloonListener = listener;
        model.findViewById(viewId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onBalloonViewClick(BalloonItem.this, view);
            }
        });
    }

    /** Balloons are kept in no order here; subclasses may override. */
    public int compareTo(Object another) {
        return 0;
    }
}
