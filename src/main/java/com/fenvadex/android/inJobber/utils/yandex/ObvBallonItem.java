/*
 * Shows one advert as a Yandex map balloon and handles taps on its views. setObject looks up views
 * in the layout that inflateView stores in model, fills them from the advert and starts an
 * asynchronous lookup of the advert's owner, so it must run before the balloon is shown or tapped.
 * setOnViewClickListener makes this item the handler for five view ids, and onBalloonViewClick
 * then opens the detail screen, opens the comments screen or places a phone call. Each time the
 * balloon is shown, the view count is fetched again from the server.
 */
package com.fenvadex.android.inJobber.utils.yandex;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.fenvadex.android.inJobber.R;
import com.fenvadex.android.inJobber.controller.UserController;
import com.fenvadex.android.inJobber.models.Adverts;
import com.fenvadex.android.inJobber.models.User;
import com.fenvadex.android.inJobber.utils.MyApp;
import com.fenvadex.android.inJobber.utils.MyRequest;
import com.fenvadex.android.inJobber.view.activity.AllCommentsActivity;
import com.fenvadex.android.inJobber.view.activity.help_on_road.DetailHelpOnRoadServiceActivity;

import org.json.JSONArray;
import org.json.JSONException;

import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.overlay.balloon.OnBalloonListener;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class ObvBallonItem extends BalloonItem implements OnBalloonListener {

    protected ImageView imageView;
    /**
     * Advert shown by this balloon; it stays null until setObject runs, and both the click handler
     * and the show callback read its id.
     */
    public Adverts model_adverts = null;
    TextView txTitle, txContent, txPrice;
    Context mContext;
    ImageButton btnOpenPage;
    private Button txViews;
    /**
     * Owner of the advert, set by the getUserInfo response; it stays null while that request is
     * pending or if parsing fails, and the call button checks for that.
     */
    private User user;

    public ObvBallonItem(Context cntx, GeoPoint geoPoint) {
        super(cntx, geoPoint);
        mContext = cntx;
    }


    @Override
    public void inflateView(Context cntx) {
        // Inflated without a parent, so no container layout params are applied; the base class
        // keeps the result in model, which setObject searches.
        model = (ViewGroup) LayoutInflater.from(cntx).inflate(R.layout.yandex_item_1, null);
    }

    /**
     * The three text ids all lead to the detail screen, so a tap anywhere on the balloon text
     * opens it.
     */
    public void setOnViewClickListener() {
        setOnBalloonViewClickListener(R.id.obv_ballon_text_3, this);
        setOnBalloonViewClickListener(R.id.btn_call, this);
        setOnBalloonViewClickListener(R.id.detail_service_show_all_commments, this);
        setOnBalloonViewClickListener(R.id.obv_ballon_text_1, this);
        setOnBalloonViewClickListener(R.id.obv_ballon_text_2, this);
    }

    @Override
    public void onBalloonViewClick(BalloonItem balloonItem, View balloonItemView) {
        switch (balloonItemView.getId()) {
            // MODE 1 is the value AllCommentsActivity treats as its map-comments mode, which lists
            // with action 43 and posts with action 46.
            case R.id.detail_service_show_all_commments:
                Intent intent_comments = new Intent(mContext, AllCommentsActivity.class);
                intent_comments.putExtra("MODEL_ID", model_adverts.getId());
                intent_comments.putExtra("MODE", 1);
                mContext.startActivity(intent_comments);
                break;
            case R.id.obv_ballon_text_1:
            case R.id.obv_ballon_text_2:
            case R.id.obv_ballon_text_3:
                Intent intent = new Intent(mContext, DetailHelpOnRoadServiceActivity.class);
                // The detail screen gets both the advert object and its id as separate extras.
                intent.putExtra("MODEL", model_adverts);
                intent.putExtra("MODEL_ID", model_adverts.getId());
                mContext.startActivity(intent);
                break;
            case R.id.btn_call:
                // A tap before the owner lookup has finished, or after it failed, only shows a
                // retry message.
                if (user == null) {
                    Toast.makeText(mContext, "Не удалось получить данные пользователя, попробуйте, чуть позже", Toast.LENGTH_SHORT).show();
                } else {
                    Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel: " + user.getPhone()));
                    // The call starts only if CALL_PHONE is already granted; otherwise the tap
                    // does nothing and no permission is requested.
                    if (ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                        mContext.startActivity(callIntent);
                    }
                }
                break;

        }
    }

    @Override
    public void onBalloonShow(BalloonItem balloonItem) {
        addViewsToAdverts();
    }

    @Override
    public void onBalloonHide(BalloonItem balloonItem) {

    }

    @Override
    public void onBalloonAnimationStart(BalloonItem balloonItem) {

    }

    @Override
    public void onBalloonAnimationEnd(BalloonItem balloonItem) {

    }

    /**
     * Reports every pair of balloon items as equal.
     */
    @Override
    public int compareTo(Object another) {
        return 0;
    }

    /**
     * Sends action 47 with the advert id and writes the raw response body, after a leading space,
     * onto the views button, replacing the count set by setObject. Errors are ignored, so the old
     * count stays.
     */
    private void addViewsToAdverts() {
        String url = new MyRequest()
                .add("action", 47)
                .add("id", model_adverts.getId())
                .build();
        StringRequest js = new StringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                txViews.setText(" " + response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        MyApp.addRequest(js);
    }

    /**
     * Must be called after inflateView has set model, because each view is found by id inside it;
     * the price is shown with a Russian price label in front.
     */
    public void setObject(Adverts _adverts) {
        txTitle = (TextView) model.findViewById(R.id.obv_ballon_text_1);
        txContent = (TextView) model.findViewById(R.id.obv_ballon_text_2);
        txViews = (Button) model.findViewById(R.id.detail_service_show_views);
        model_adverts = _adverts;
        txTitle.setText(model_adverts.getTitle());
        txPrice = (TextView) model.findViewById(R.id.yandex_help_on_road_price);
        txContent.setText(model_adverts.getDescription());
        txViews.setText(" " + model_adverts.getViews());
        txPrice.setText("Цена: " + model_adverts.getPriceCurrency());

        // Starts the owner lookup last; until it answers, the call button shows the retry message.
        getUserInfo(model_adverts.getUser_id());
    }

    private void getUserInfo(int user_id) {
        UserController.findUserById(user_id, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                try {
                    // The user object is taken from index 1 of the first inner array; a response
                    // of a different shape leaves user null and only prints the stack trace.
                    user = new User(response.getJSONArray(0).getJSONObject(1));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
