/*
 * Shows one advert in detail and lets the current user submit or cancel a request on it. onCreate
 * gets the advert either as an id, then loaded by getInfoAdverts, or as a whole object from the
 * intent. It then sends separate Volley requests for comment count, request status, images,
 * executor and category, and each callback fills its own views whenever its reply arrives. The
 * fields model and model_id are shared by refresh, comments, maps, profile and the request calls,
 * and they are saved and restored with the instance state. isRequested is set by the status check
 * and by every request reply, and it decides whether the next tap submits or cancels.
 */
package com.fenvadex.android.inJobber.view.activity.Adverts;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.transition.Explode;
import android.transition.Slide;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.fenvadex.android.inJobber.R;
import com.fenvadex.android.inJobber.adapter.AdvertsItemAdapter;
import com.fenvadex.android.inJobber.controller.UserController;
import com.fenvadex.android.inJobber.library.viewpagerindicator.DataSendCommunicator;
import com.fenvadex.android.inJobber.library.viewpagerindicator.PrettyTime;
import com.fenvadex.android.inJobber.models.Adverts;
import com.fenvadex.android.inJobber.models.Comments;
import com.fenvadex.android.inJobber.models.User;
import com.fenvadex.android.inJobber.utils.MyApp;
import com.fenvadex.android.inJobber.utils.MyRequest;
import com.fenvadex.android.inJobber.view.activity.AllCommentsActivity;
import com.fenvadex.android.inJobber.view.activity.FullScreenActivity;
import com.fenvadex.android.inJobber.view.activity.User.UserComplainActivity;
import com.fenvadex.android.inJobber.view.activity.YandexMapsActivity;
import com.fenvadex.android.inJobber.view.dialogs.ProgressDialogFragment;
import com.daimajia.slider.library.Animations.DescriptionAnimation;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.TextSliderView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener in three roles: sendData receives the executor User, onRefresh handles
 * pull-to-refresh, and onSliderClick opens the tapped image full screen.
 */
public class DetailServiceActivity extends AppCompatActivity
        implements DataSendCommunicator, SwipeRefreshLayout.OnRefreshListener,
        BaseSliderView.OnSliderClickListener {
    private TextView txTitle;
    private TextView imgBackground0;
    private ImageView imgPreview;
    /**
     * The advert this screen shows. Each load by id, each refresh and each state restore replaces
     * it.
     */
    private Adverts model;
    private TextView txContent;
    private TextView txMoney;
    private TextView txDate;
    private TextView txCategory;
    private TextView txExecutorTxRating;
    private TextView txExecutorUserName;
    private TextView txExecutorPerson;
    private ImageView imgExecutorProfile;
    private RatingBar ratingBarExecutor;
    /**
     * Cache of parsed comments for AllCommentsActivity. showAnotherComments fills it only while it
     * is empty, so the first successful load is reused on later taps.
     */
    private ArrayList<Comments> full_comments_models = new ArrayList<>();
    /**
     * Scratch URL shared by getAdvertUsername, getRequestStatus, getCommentCount and
     * showAnotherComments. Each builds it and hands it to its request at once, so the next call
     * overwrites it.
     */
    private String _temp_url = null;
    private SwipeRefreshLayout swipeRefreshLayout;
    private Button txRequestDenied;
    private Button txSendRequest;
    /**
     * Values for the "MODE" intent extra. Only MODE_TESTING changes behaviour: onCreate then sends
     * no requests and closes the progress dialog straight away.
     */
    public static final int MODE_TESTING = 0;
    public static final int MODE_WORKING = 1;
    private int mode = MODE_WORKING;
    /**
     * True when the server reports that the current user already has a request on this advert.
     * sendRequestToServer reads it to choose cancel (action 24) or submit (action 16).
     */
    private boolean isRequested = false;
    /**
     * The id of this screen's advert, read by every request after onCreate: the status check,
     * submitting or cancelling, refresh, comments and onResume. It comes from the intent's id or
     * its whole advert, or from a state restore.
     */
    private int model_id = 0;
    private Button txSendMessage;
    private SliderLayout imgSlider;
    /**
     * Image URLs in the same order as the slider pages. It stays null until the images reply
     * arrives, and onSliderClick does nothing while it is null.
     */
    private String[] url_images;
    /**
     * Executor delivered through sendData. The avatar click listener ignores taps while it is
     * null.
     */
    private User executorUser;
    private LinearLayout lnLocation;
    private Button btnLocation;
    /**
     * Author of the advert, loaded by getAdvertUsername. openComplainActivity does nothing until
     * it is set.
     */
    private User advertUser = null;
    private TextView txBtnShowComments;
    private TextView advertsLocation;
    /**
     * URL of the last submit/cancel call, kept in a field so the response listener can log it.
     */
    private String url = null;
    /**
     * Progress dialog opened in onCreate. The status check's success or error callback closes it,
     * or onCreate closes it directly in MODE_TESTING.
     */
    private ProgressDialogFragment fragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // для плавных переходов между активити
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Slide slide = new Slide();
            Explode explode = new Explode();

            slide.setDuration(100);
            explode.setDuration(100);

            getWindow().setEnterTransition(explode);
            getWindow().setExitTransition(slide);
            getWindow().setAllowEnterTransitionOverlap(true);
        }

        setContentView(R.layout.activity_detail_service);
        MyApp.getInstance().onCreate(this);

        // Runs before the advert branch below, because the whole-advert path calls init right away
        // and init formats the price with MyApp.CURRENCY.
        MyApp.setCURRENCY(UserController.getInstance().getUser().getCountry());

        txBtnShowComments = (TextView) findViewById(R.id.detail_service_show_all_commments);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        // Window transitions are configured above and the view references are bound here. Every
        // request callback below writes into these fields, so they must be bound before any
        // request is queued.
        txBtnShowComments = (TextView) findViewById(R.id.detail_service_show_all_commments);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refress_layout);
        imgBackground0 = (TextView) findViewById(R.id.details_service_img_background);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent, R.color.colorPrimary, R.color.colorWhite, android.R.color.holo_red_dark);
        swipeRefreshLayout.setOnRefreshListener(this);

        lnLocation = (LinearLayout) findViewById(R.id.linearLayout3);
        btnLocation = (Button) findViewById(R.id.detail_service_request_show_location);

        txTitle = (TextView) findViewById(R.id.detail_service_tx_title);
        txContent = (TextView) findViewById(R.id.detail_service_tx_content);
        txMoney = (TextView) findViewById(R.id.detail_service_tx_money);
        //-----------------------------------
        //Executor
        txExecutorPerson = (TextView) findViewById(R.id.details_service_tx_executor);
        imgExecutorProfile = (ImageView) findViewById(R.id.details_service_img_profile);
        // Tapping the executor avatar opens that user's profile, but only after sendData has set
        // executorUser.
        imgExecutorProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (executorUser != null)
                    UserController.getInstance().openProfileOrCabinet(DetailServiceActivity.this, executorUser.getId());
            }
        });

        txExecutorTxRating = (TextView) findViewById(R.id.details_service_rating_label);
        txExecutorUserName = (TextView) findViewById(R.id.details_service_tx_executor_name);
        ratingBarExecutor = (RatingBar) findViewById(R.id.details_service_tx_rating);

        //-----------------------------------
        txDate = (TextView) findViewById(R.id.detail_service_tx_date);

        txSendRequest = (Button) findViewById(R.id.detail_service_request_);

        txCategory = (TextView) findViewById(R.id.detail_service_tx_category);
        txRequestDenied = (Button) findViewById(R.id.detail_service_request_denied);
        imgPreview = (ImageView) findViewById(R.id.detail_service_img_profile);

        imgSlider = (SliderLayout) findViewById(R.id.detail_service_img_preview);
        // The slider starts hidden. getImagesAdverts shows it, and hides the placeholder
        // background, only when at least one image path arrives.
        imgSlider.setVisibility(View.GONE);
        imgSlider.setPresetTransformer(SliderLayout.Transformer.Default);
        imgSlider.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
        imgSlider.setCustomAnimation(new DescriptionAnimation());
        imgSlider.setDuration(16000000);

        // Starts the page scrolled to the top-left.
        ScrollView scrollView = (ScrollView) findViewById(R.id.scroll_view);
        scrollView.setSmoothScrollingEnabled(true);
        scrollView.setScrollX(0);
        scrollView.setScrollY(0);
        scrollView.invalidate();


        // The progress dialog is dismissed from the request-status callbacks. In MODE_TESTING no
        // request is sent, so it is dismissed at once.
        fragment = ProgressDialogFragment.newInstance();
        fragment.show(getSupportFragmentManager(), "PROGRESSBAR");
        MyApp.getInstance();

        Intent intent = getIntent();
        // This local shadows the field. The id branch below copies it into this.model_id, the
        // whole-advert branch takes the advert's own id.
        int model_id = intent.getIntExtra("MODEL_ID", 0);
        // A missing extra means MODE_WORKING, so requests are sent.
        mode = intent.getIntExtra("MODE", MODE_WORKING);
        // в тестовом режиме данные не загружаются
        if (mode != MODE_TESTING) {
            // объявление передано по id
            if (model_id != 0) {
                // With only an id, model stays null until getInfoAdverts answers. The other
                // requests need only the id, and the category lookup and init run from the
                // getInfoAdverts callback.
                this.model_id = model_id;
                getInfoAdverts(this.model_id);
                getCommentCount(this.model_id);
                getRequestStatus();
                getImagesAdverts(this.model_id);
                findPersonExecutor(this.model_id);
            }
            // объявление передано целиком
            else {
                // Getting model
                model = intent.getExtras().getParcelable("MODEL");
                // This branch runs when MODEL_ID is 0 or absent, so the intent must carry the
                // MODEL parcelable. Because the advert is already here, the category lookup and
                // init run at once instead of waiting for a reply.
                this.model_id = model.getId();
                // Init Advert models info
                getCommentCount(this.model_id);
                getRequestStatus();
                getImagesAdverts(this.model_id);
                findPersonExecutor(this.model_id);
                getCategoryName(model.getPage_id());
                init(model);

            }
        } else fragment.dismissAllowingStateLoss();
        Log.d("app_log", (savedInstanceState != null) + "");

        // Both extras are compared with SHOW_REQUEST_BUTTON. By default the request button is
        // shown and the denied button hidden. Each is visible only when its extra equals that
        // constant.
        boolean showRequestButton = intent.getBooleanExtra("REQUEST_BUTTON_VISIBILITY", AdvertsItemAdapter.SHOW_REQUEST_BUTTON);
        boolean showDeniedRequestButton = intent.getBooleanExtra("REQUEST_DENIED_BUTTON_VISIBILITY", AdvertsItemAdapter.HIDE_REQUEST_BUTTON);
        txSendRequest.setVisibility(showRequestButton == AdvertsItemAdapter.SHOW_REQUEST_BUTTON ? View.VISIBLE : View.GONE);
        txRequestDenied.setVisibility(showDeniedRequestButton == AdvertsItemAdapter.SHOW_REQUEST_BUTTON ? View.VISIBLE : View.GONE);
        // Makes sure the pull-to-refresh spinner is not running when the screen first appears.
        swipeRefreshLayout.setRefreshing(false);

        //-------------------------------------

        // пока слайдер касаются, обновление свайпом отключено
        imgSlider.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // DOWN disables pull-to-refresh so a touch on the slider does not start a refresh.
                // UP and CANCEL turn it back on; MOVE leaves it off. Returning false leaves the
                // event for the slider.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    swipeRefreshLayout.setEnabled(false);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    swipeRefreshLayout.setEnabled(true);
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) swipeRefreshLayout.setEnabled(true);

                return false;
            }
        });
        //---------------------
        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest;
        // Debug builds register the emulator and a configured device as test devices. Release
        // builds send a plain request.
        if (MyApp.DEBUGGABLE) {
            adRequest = new AdRequest.Builder()
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                    .addTestDevice(getString(R.string.banner_ad_test_device_id))
                    .build();
        } else {
            adRequest = new AdRequest.Builder().build();
        }
        mAdView.loadAd(adRequest);
    }


    /**
     * Action 5 returns the advert as a JSON object. On success it replaces the model and
     * then loads the category and fills the views. Errors are ignored, so the views stay empty.
     */
    private void getInfoAdverts(int item_id) {
        String url = new MyRequest()
                .add("action", 5)
                .add("id", item_id)
                .build();

        JsonObjectRequest js1 = new JsonObjectRequest(JsonObjectRequest.Method.GET, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The reply replaces any model taken from the intent or restored from state.
                // Category and views are then filled from the fresh copy.
                model = new Adverts(response);
                getCategoryName(model.getPage_id());
                btnLocation.setText(model.getLocation());
                init(model);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });

        MyApp.getRequestQueue().add(js1);

    }

    /**
     * Opens the complaint screen only after the author has loaded and only when the author is not
     * the current user. In every other case the confirmed dialog silently does nothing.
     */
    private void openComplainActivity() {
        if (advertUser != null && advertUser.getId() != UserController.getInstance().getUser().getId()) {
            Intent intent = new Intent(this, UserComplainActivity.class);
            intent.putExtra("PROFILE_USER_MODEL", advertUser);
            startActivity(intent);
        }
    }

    /**
     * Action 34 returns an array of rows, and element 1 of each row is an image path. Each path
     * becomes a slider page captioned "Фото n". For example, 3 rows give url_images of length 3
     * and pages "Фото 1" to "Фото 3".
     */
    private void getImagesAdverts(int item_id) {
        String url = new MyRequest()
                .add("action", 34)
                .add("item_id", item_id)
                .build();

        Log.d("app_log", url);
        JsonArrayRequest js1 = new JsonArrayRequest(Request.Method.GET, url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                // The array is sized from the reply. A row that fails to parse leaves a null entry
                // at that index.
                url_images = new String[response.length()];

                for (int i = 0; i < response.length(); i++) {
                    try {
                        // слайдеру можно передавать бандл или URL
                        String path = response.getJSONArray(i).getString(1);
                        Log.d("app_logIMAGE_PATH", path);
                        url_images[i] = path;

                        TextSliderView textSliderView = new TextSliderView(DetailServiceActivity.this);
                        textSliderView
                                .image(url_images[i])
                                .setScaleType(BaseSliderView.ScaleType.FitCenterCrop)
                                .setOnSliderClickListener(DetailServiceActivity.this);
                        //add your extra information
                        textSliderView.bundle(new Bundle());
                        textSliderView.getBundle()
                                .putString("extra", "Фото " + (i + 1));

                        imgSlider.addSlider(textSliderView);

                        imgSlider.setVisibility(View.VISIBLE);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A bad row hides the slider, but the block after the loop shows it again
                        // whenever the reply had at least one row.
                        imgSlider.setVisibility(View.GONE);
                    }
                }
                // An empty reply leaves url_images as a zero-length array, keeps the slider hidden
                // and keeps the placeholder background.
                if (url_images.length > 0) {

                    imgSlider.setVisibility(View.VISIBLE);
                    imgBackground0.setVisibility(View.GONE);

                    imgSlider.setPresetTransformer(SliderLayout.Transformer.Default);
                    imgSlider.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
                    imgSlider.setCustomAnimation(new DescriptionAnimation());
                    imgSlider.setDuration(16000000);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });

        MyApp.getRequestQueue().add(js1);


    }

    /**
     * Action 38 lists executors for the advert, and only the first row's element 1 object is read.
     * Its user_id is passed to UserController.findUserById with this activity, which implements
     * DataSendCommunicator, and sendData is where an executor User is displayed.
     */
    private void findPersonExecutor(int item_id) {
        String url = new MyRequest()
                .add("action", 38)
                .add("item_id", item_id)
                .build();

        Log.d("app_log", url);
        JsonArrayRequest js1 = new JsonArrayRequest(Request.Method.GET, url, new Response.Listener<JSONArray>() {

            @Override
            public void onResponse(JSONArray response) {

                JSONObject jsonObject;
                try {

                    // An empty reply makes getJSONArray(0) throw. The exception is caught and
                    // logged, so the executor section is left unchanged.
                    jsonObject = response.getJSONArray(0).getJSONObject(1);
                    UserController.findUserById(DetailServiceActivity.this, jsonObject.getInt("user_id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        MyApp.getRequestQueue().add(js1);
    }

    /**
     * Программно внедряем данные в Элементы
     */
    private void init(final Adverts model) {
        // Relies on the support action bar set in onCreate, and on init running only after
        // onCreate has bound the views.
        getSupportActionBar().setTitle(model.getTitle());
        txTitle.setText(model.getTitle());
        txContent.setText(Html.fromHtml(model.getDescription()));
        ///--------------------
        if (model.getType() == Adverts.BARTER) {
            txMoney.setText(model.getObmen());
            txMoney.setTypeface(Typeface.create(getString(R.string.sans_serif_medium), Typeface.NORMAL));
        } else {
            txMoney.setText(String.format(getString(R.string.currency_tenge), model.getPrice(), MyApp.CURRENCY));
        }

        txDate.setText(PrettyTime.getTimeAgo(model.getTime()));
        swipeRefreshLayout.setRefreshing(false);
        // Starts the author lookup, which sets advertUser for the complaint action and loads the
        // author's avatar.
        getAdvertUsername(model.getUser_id());

        btnLocation.setText(model.getLocation());

        // The author of the advert cannot send a request to themselves, so the button is hidden
        // for them.
        if (model.getUser_id() == UserController.getInstance().getUser().getId())
            txSendRequest.setVisibility(View.GONE);

        // Hides the location row when the location text is empty. This requires getLocation to be
        // non-null.
        if (model.getLocation().length() == 0)
            lnLocation.setVisibility(View.GONE);
    }

    /**
     * Action 20 returns the category name as a bare JSON value. Wrapping it in brackets lets
     * JSONArray parse it, and getString(0) takes the text without quotes. For example, the reply
     * "abc" with quotes becomes ["abc"], which gives abc. A parse failure leaves the category view
     * unchanged.
     */
    private void getCategoryName(int advert_category_id) {
        StringRequest j1 = new StringRequest(Request.Method.GET,
                new MyRequest().add("action", "20").add("id", advert_category_id).build(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    String tmp_response = "[" + response + "]";
                    JSONArray array = new JSONArray(tmp_response);
                    txCategory.setText(array.getString(0));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("app_log", error.toString());
            }
        });

        MyApp.getRequestQueue().add(j1);
    }

    /**
     * Для того, чтобы данные не терялись при повороте академи
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Both restored values go into the fields.
        model = savedInstanceState.getParcelable("OBJECT");
        model_id = savedInstanceState.getInt("MODEL_ID");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These keys must match those read in onRestoreInstanceState. model may still be null here
        // if getInfoAdverts has not answered yet.
        outState.putParcelable("OBJECT", model);
        outState.putInt("MODEL_ID", model_id);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.adverts_details, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up/home closes the screen with a slide animation. This is the only item that reports
        // itself as handled.
        if (item.getItemId() == android.R.id.home) {
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            finish();
            return true;
        }


        // Complaint asks for confirmation first. "Да" calls openComplainActivity, while "Нет" and
        // cancelling do nothing.
        if (item.getItemId() == R.id.action_complain) {
            String title = "Пожаловаться";
            String message = "Вы действительно хотите\n пожаловаться на обьявление?";
            String button1String = "Да";
            String button2String = "Нет";

            AlertDialog.Builder ad = new AlertDialog.Builder(this);
            ad.setTitle(title);  // заголовок
            ad.setMessage(message); // сообщение
            ad.setPositiveButton(button1String, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int arg1) {
                    openComplainActivity();
                }
            });
            ad.setNegativeButton(button2String, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int arg1) {

                }
            });
            ad.setCancelable(true);
            ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {

                }
            });

            ad.show();
        }
        return false;
    }

    /**
     * Загружаем по user_id аватар и данные автора обьявления
     *
     * @param user_id id пользователя который создал обьявление
     */
    private void getAdvertUsername(int user_id) {
        // Action 8 returns rows whose element 1 is the user object. For each row the avatar goes
        // into imgPreview and advertUser is replaced, so with several rows the last one wins.
        _temp_url = new MyRequest().add("action", "8").add("user_id", user_id).build();
        JsonArrayRequest j1 = new JsonArrayRequest(Request.Method.GET,
                _temp_url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Log.d("app_log", response.toString());

                for (int i = 0; i < response.length(); i++) {
                    try {
                        JSONArray array = response.getJSONArray(i);
                        JSONObject jsonObject = array.getJSONObject(1);
                        ImageLoader.getInstance().displayImage(jsonObject.getString("avatar"), imgPreview, MyApp.roundedImageOptions, MyApp.imgProfileListener);
                        advertUser = new User(jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });

        MyApp.getRequestQueue().add(j1);
    }

    /**
     * Проверяем, подана ли текущим пользователем заявка на это объявление
     */
    private void getRequestStatus() {


        // Action 17 checks whether the current user has a request on this advert. The reply sets
        // the request button's label and the isRequested flag that sendRequestToServer relies on.
        _temp_url = new MyRequest()
                .add("action", "17")
                .add("user_id", UserController.getInstance().getUser().getId())
                .add("item_id", model_id)
                .build();

        Log.d("app_log", _temp_url);
        StringRequest j1 = new StringRequest(Request.Method.GET,
                _temp_url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The first status reply closes the progress dialog from onCreate and
                        // unlocks the request button.
                        if (fragment != null) fragment.dismissAllowingStateLoss();
                        txSendRequest.setEnabled(true);
                        txSendRequest.setClickable(true);

                        try {
                            // Unwraps a quoted JSON string the same way getCategoryName does. If
                            // parsing fails, the raw reply is compared instead.
                            JSONArray array = new JSONArray("[" + response + "]");
                            response = array.getString(0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Only this exact text, after trimming, means no request exists, and then
                        // the button keeps its current label. Any other reply counts as requested
                        // and switches the button to its cancel label and check icon.
                        if (response.trim().equals("Заявка отсутствует")) {
                            isRequested = false;
                        } else {
                            isRequested = true;
                            txSendRequest.setText(getString(R.string.request_cancel));
                            txSendRequest.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_circle_black_18dp, 0, 0, 0);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                fragment.dismissAllowingStateLoss();
            }

        });

        MyApp.getRequestQueue().add(j1);
    }

    /**
     * @param adverts_id id объявления
     */
    public void getCommentCount(int adverts_id) {
        Log.d("app_log", "getCommentList => " + adverts_id);

        _temp_url = new MyRequest().add("action", "7").add("id", adverts_id).build();
        Log.d("app_log", _temp_url);

        JsonArrayRequest j1 = new JsonArrayRequest(Request.Method.GET,
                _temp_url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                txBtnShowComments.setText(String.valueOf(response.length()));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        MyApp.getRequestQueue().add(j1);
    }

    @Override
    protected void onResume() {
        super.onResume();

        findPersonExecutor(model_id);
        getCommentCount(model_id);
    }


    @Override
    public void onRefresh() {
        // Pull-to-refresh reloads only the title, description and price of model_id.
        // The indicator stops on success and on error.
        JsonObjectRequest j1 = new JsonObjectRequest(JsonObjectRequest.Method.GET,
                new MyRequest().add("action", "5").add("id", model_id).build(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                model = new Adverts(response);
                txTitle.setText(model.getTitle());
                txContent.setText(Html.fromHtml(model.getDescription()));
                // Like init(), type 2 shows the exchange text in place of the price.
                txMoney.setText(model.getType() == Adverts.BARTER ? model.getObmen() : model.getPriceCurrency());
                swipeRefreshLayout.setRefreshing(false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                swipeRefreshLayout.setRefreshing(false);
            }
        });
        MyApp.getRequestQueue().add(j1);
    }

    /**
     * Метод на показ всех комментариев;
     * проверяет, есть ли в списке комментарии
     */
    public void showAnotherComments(View view) {
        Log.d("app_log", "showAnotherComments");

        // Same action 7 as getCommentCount, but here the rows are parsed into Comments to pass to
        // the comments screen.
        _temp_url = new MyRequest().add("action", "7").add("id", model_id).build();

        JsonArrayRequest j1 = new JsonArrayRequest(Request.Method.GET,
                _temp_url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                // The list is filled only while it is empty. Once filled, later taps send the
                // cached list and ignore this reply's rows. A row that fails to parse is skipped.
                if (full_comments_models.size() == 0)
                    for (int i = 0; i < response.length(); i++) {
                        try {
                            JSONArray array = response.getJSONArray(i);
                            JSONObject jsonObject = array.getJSONObject(1);
                            full_comments_models.add(new Comments(jsonObject));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                {
                    Log.d("app_log", full_comments_models.size() + " models comments");
                    // A non-empty list goes along as the MODELS extra. Otherwise only MODEL_ID is
                    // sent, the same as in the error path below.
                    if (full_comments_models.size() != 0) {
                        Intent intent = new Intent(DetailServiceActivity.this, AllCommentsActivity.class);
                        intent.putExtra("MODEL_ID", model_id);
                        intent.putParcelableArrayListExtra("MODELS", full_comments_models);
                        startActivityForResult(intent, 0);
                    } else {
                        // комментариев нет, открываем без списка
                        Intent intent = new Intent(DetailServiceActivity.this, AllCommentsActivity.class);
                        intent.putExtra("MODEL_ID", model_id);
                        startActivityForResult(intent, 0);
                    }
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // при ошибке открываем комментарии без списка,
                // активити комментариев сама решает, что показать
                Intent intent = new Intent(DetailServiceActivity.this, AllCommentsActivity.class);
                intent.putExtra("MODEL_ID", model_id);
                startActivityForResult(intent, 0);
            }
        });
        MyApp.getRequestQueue().add(j1);

    }

    /**
     * Подача или отмена заявки на предоставление услуги
     *
     * @param view кнопка
     */
    public void sendRequestToServer(View view) {
        // The waiting label stays until the reply or the error callback replaces it.
        txSendRequest.setText(getString(R.string.request_waiting));

        // isRequested picks the action: 24 cancels an existing request, 16 submits a new one.
        // Both send the current user id and model_id.
        if (isRequested) {
            url = new MyRequest()
                    .add("action", 24)
                    .add("user_id", UserController.getInstance().getUser().getId())
                    .add("item_id", model_id)
                    .build();
        } else {
            url = new MyRequest()
                    .add("action", 16)
                    .add("user_id", UserController.getInstance().getUser().getId())
                    .add("item_id", model_id)
                    .build();
        }

        StringRequest strR1 = new StringRequest(Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("app_log", response);

                        // Unwraps a quoted JSON string reply the same way getRequestStatus does
                        // before matching it.
                        try {
                            JSONArray array = new JSONArray("[" + response + "]");
                            response = array.getString(0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Log.d("app_log", url + " " + response + " isRequested" + isRequested);
                        // Matches the exact reply text. The two texts for "no request" and
                        // "request deleted" return the button to send state and clear isRequested.
                        // "Already submitted" and any other reply set the cancel state. Example:
                        // with isRequested true a tap sends action 24, the reply "Заявка удалена"
                        // clears the flag, and the next tap sends action 16.
                        switch (response) {
                            case "Заявка отсутствует"://тогда текст послать заявку
                                txSendRequest.setText(getString(R.string.send_request));
                                txSendRequest.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_panorama_fish_eye_black_18dp, 0, 0, 0);
                                isRequested = false;
                                break;
                            case "Заявка удалена":
                                txSendRequest.setText(getString(R.string.send_request));
                                txSendRequest.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_panorama_fish_eye_black_18dp, 0, 0, 0);
                                isRequested = false;
                                break;
                            case "Заявка уже подана":
                                txSendRequest.setText(getString(R.string.request_cancel));
                                txSendRequest.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_circle_black_18dp, 0, 0, 0);
                                isRequested = true;
                                break;
                            default: {
                                txSendRequest.setText(getString(R.string.request_cancel));
                                txSendRequest.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_circle_black_18dp, 0, 0, 0);
                                isRequested = true;
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure only the label is restored. isRequested keeps its value, so the next
                // tap repeats the same action.
                txSendRequest.setText(getString(R.string.send_request));
                txSendRequest.setEnabled(true);
                txSendRequest.setClickable(true);
            }

        });

        MyApp.getRequestQueue().add(strR1);
    }

    /**
     * Needs model to be non-null, which on the id path holds only after getInfoAdverts has
     * answered.
     */
    public void onClickOpenUserProfile(View view) {
        UserController.getInstance().openProfileOrCabinet(this, model.getUser_id());
    }

    @Override
    public void onSliderClick(BaseSliderView slider) {
        // Passes the slider's current page index and the whole URL array, so FullScreenActivity
        // can open on the tapped image.
        if (url_images != null) {
            Intent intent = new Intent(this, FullScreenActivity.class);
            int position = imgSlider.getCurrentPosition();
            intent.putExtra("CLICKED_IMAGE_POSITION", position);
            intent.putExtra("ARRAY_IMAGE", url_images);
            startActivity(intent);
        }
    }


    @Override
    public void sendData(Object data) {
        // Receives the executor, shows name and avatar, and reveals the executor section, which
        // stays in its layout state until a user arrives here.
        executorUser = (User) data;
        txExecutorUserName.setText(executorUser.getName());
        ImageLoader.getInstance().displayImage(executorUser.getAvatar(),
                imgExecutorProfile, MyApp.roundedImageOptions, MyApp.imgProfileListener);

        findViewById(R.id.details_service_layout).setVisibility(View.VISIBLE);

        // If computing the rating throws ArithmeticException, both the rating text and the bar
        // show 0.
        try {
            txExecutorTxRating.setText(executorUser.getRatingStringValue());
            RatingBar r_bar = (RatingBar) findViewById(R.id.details_service_tx_rating);

            r_bar.setRating(executorUser.getRatingValue());
        } catch (ArithmeticException e) {
            txExecutorTxRating.setText(String.valueOf(0));
            RatingBar r_bar = (RatingBar) findViewById(R.id.details_service_tx_rating);

            r_bar.setRating(0);
        }
    }

    public void openMaps(View view) {
        // Hands the current advert to the map screen as MODEL. It is null on the id path until the
        // advert has loaded.
        Intent intent = new Intent(this, YandexMapsActivity.class);
        intent.putExtra("MODEL", model);
        startActivity(intent);
    }

}
