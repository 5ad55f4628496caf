// Stand-in for the Yandex MapKit MapView: a FrameLayout (inflatable from XML) that holds the
// MapController, its overlays and items. It draws a plain background and the items as markers,
// pans on drag, and sends single taps to the overlays, top first, until one uses it. A shown
// balloon's view is a child of this view, so its views take real clicks; it is laid out at the
// size its own layout gives it.
package ru.yandex.yandexmapkit;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.List;

import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.overlay.balloon.OnBalloonListener;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class MapView extends FrameLayout {

    private final MapController mapController;
    private final GestureDetector gestureDetector;
    private BalloonItem shownBalloon;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setBackgroundColor(0xFFE8E4D8);
        mapController = new MapController(this);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return singleTap(e.getX(), e.getY());
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                mapController.scrollBy(distanceX, distanceY);
                return true;
            }
        });
    }

    public MapController getMapController() {
        return mapController;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * A single tap at view coordinates (x, y): hides the shown balloon, then offers the tap to the
     * overlays from the top down. Also a hook for tests.
     */
    public boolean singleTap(float x, float y) {
        hideBalloon();
        List<Overlay> overlays = mapController.getOverlayManager().getOverlays();
        for (int i = overlays.size() - 1; i >= 0; i--) {
            if (overlays.get(i).onSingleTapUp(x, y)) {
                return true;
            }
        }
        return false;
    }

    /** Test hook: a single tap on the place of the map where the point is. */
    public boolean singleTap(GeoPoint geoPoint) {
        ScreenPoint screenPoint = mapController.getScreenPoint(geoPoint);
        return singleTap(screenPoint.getX(), screenPoint.getY());
    }

    /** Shows the balloon's view over the map (one balloon at a time) and tells its listener. */
    public void showBalloon(BalloonItem balloonItem) {
        hideBalloon();
        ViewGroup view = balloonItem.getView();
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        LayoutParams params = layoutParamsOf(view);
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        addView(view, params);
        shownBalloon = balloonItem;
        OnBalloonListener listener = balloonItem.getOnBalloonListener();
        if (listener != null) {
            listener.onBalloonShow(balloonItem);
        }
    }

    /**
     * The size the balloon's own layout gives its root: a layout inflated with no parent keeps none,
     * so it is read again from the layout the view came from. Else the view wraps its content.
     */
    private LayoutParams layoutParamsOf(View view) {
        int layout = view.getSourceLayoutResId();
        if (layout != 0) {
            try (XmlResourceParser parser = getResources().getLayout(layout)) {
                while (parser.next() != XmlPullParser.START_TAG) {
                }
                return generateLayoutParams(Xml.asAttributeSet(parser));
            } catch (XmlPullParserException | IOException e) {
                Log.d("yandexmapkit", "balloon layout: " + e);
            }
        }
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    public void hideBalloon() {
        if (shownBalloon == null) {
            return;
        }
        BalloonItem balloonItem = shownBalloon;
        shownBalloon = null;
        removeView(balloonItem.getView());
        OnBalloonListener listener = balloonItem.getOnBalloonListener();
        if (listener != null) {
            listener.onBalloonHide(balloonItem);
        }
    }

    /** The balloon now shown, or null. */
    public BalloonItem getShownBalloon() {
        return shownBalloon;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Overlay overlay : mapController.getOverlayManager().getOverlays()) {
            overlay.draw(canvas);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mapController.getOverlayManager().getMyLocation().startUpdates();
    }

    @Override
    protected void onDetachedFromWindow() {
        mapController.getOverlayManager().getMyLocation().stopUpdates();
        super.onDetachedFromWindow();
    }
}
