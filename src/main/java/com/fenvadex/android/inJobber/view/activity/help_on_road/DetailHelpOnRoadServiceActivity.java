/*
 * Shows one roadside-help advert: its title, HTML description, price with currency, relative time,
 * location, view count, the author's avatar, and an optional executor block. onCreate either takes
 * a parcelled Adverts from the intent and fills the views at once, or, given a non-zero MODEL_ID,
 * records a view and loads the advert from the server, running init when the response arrives.
 * init then requests the author, and the complaint menu item and callToUser both do nothing until
 * that author (advertUser) has arrived. Executor data reaches the screen through sendData, the
 * DataSendCommunicator callback. model and model_id are kept across recreation through the saved
 * instance state.
 */
package com.fenvadex.android.inJobber.view.activity.help_on_road;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.transition.Explode;
import android.transition.Slide;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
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
import com.fenvadex.android.inJobber.view.activity.User.UserComplainActivity;
import com.fenvadex.android.inJobber.view.activity.YandexMapsActivity;
import com.fenvadex.android.inJobber.view.dialogs.ProgressDialogFragment;
import com.fastaccess.permission.base.PermissionHelper;
import com.fastaccess.permission.base.callback.OnPermissionCallback;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailHelpOnRoadServiceActivity extends AppCompatActivity implements DataSendCommunicator, OnPermissionCallback {
    /**
     * callToUser checks and requests this permission before placing a call, and
     * onRequestPermissionsResult re-enters callToUser once it is granted.
     */
    public static final String PERMISSION_CALL = Manifest.permission.CALL_PHONE;
    private TextView txTitle, txContent, txMoney, txDate, txExecutorPerson, txExecutorUserName,
            txExecutorTxRating, txCategory, advertsLocation, imgBackground0;

    private Button btnLocation, txSendMessage, btnCallToClient, txBtnShowViews, txRequestDenied;
    private ImageView  imgPreview, imgExecutorProfile;
    private RatingBar ratingBarExecutor;
    /**
     * Filled only by a comments response that finds the list empty, so every later tap of
     * showAnotherComments reuses the first parsed set.
     */
    private ArrayList<Comments> full_comments_models = new ArrayList<>();
    /**
     * Holds the last URL built by getAdvertUsername or showAnotherComments, and each call
     * overwrites it.
     */
    private String _temp_url = null;
    private String url, url_images[];

    /**
     * The advert's id, from MODEL_ID or from the MODEL parcelable, or from restored state.
     */
    private int model_id = 0;
    private LinearLayout lnLocation;
    /**
     * It is replaced by the intent's MODEL, by the server response in getInfoAdverts, or by
     * restored state.
     */
    private Adverts model;
    /**
     * Set only by sendData; while it is null the executor avatar click does nothing.
     */
    private User executorUser;//Исполнитель заявки
    private ProgressDialogFragment fragment;

    public static final int MODE_TESTING = 0;
    public static final int MODE_WORKING = 1;
    /**
     * MODE_TESTING makes onCreate skip every server request and leave model null; any other value
     * from the MODE extra takes the loading path.
     */
    private int mode = MODE_WORKING;
    private boolean isRequested = false;
    private PermissionHelper permissionHelper;
    /**
     * Set in getAdvertUsername's response handler, so it stays null until the author arrives, and
     * both openComplainActivity and callToUser return without acting until then.
     */
    private User advertUser = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Slide and Explode window transitions exist only from API 21, so older devices get the
        // default animations.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // установка дополнительных анимаций
            Slide slide = new Slide();
            Explode explode = new Explode();

            slide.setDuration(100);
            explode.setDuration(100);

            getWindow().setEnterTransition(explode);
            getWindow().setExitTransition(slide);


            // Lets this screen's enter transition start before the previous screen's exit has
            // finished.
            getWindow().setAllowEnterTransitionOverlap(true);
        }
        // Created before any click handler can run, because callToUser reads it on its first line.
        permissionHelper = PermissionHelper.getInstance(this);
        setContentView(R.layout.activity_yandex_help_on_road_detail_service);
        MyApp.getInstance().onCreate(this);
        // The current user's country sets the currency that init later uses to format the price,
        // so this must run before init; getUser() must return a user here, as its country is read
        // directly.
        MyApp.setCURRENCY(UserController.getInstance().getUser().getCountry());
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        txBtnShowViews = (Button) findViewById(R.id.detail_service_show_views);
        imgBackground0 = (TextView) findViewById(R.id.details_service_img_background);
        lnLocation = (LinearLayout) findViewById(R.id.linearLayout3);
        btnLocation = (Button) findViewById(R.id.detail_service_request_show_location);
        txTitle = (TextView) findViewById(R.id.detail_service_tx_title);
        txContent = (TextView) findViewById(R.id.detail_service_tx_content);

        txMoney = (TextView) findViewById(R.id.detail_service_tx_money);
        txExecutorPerson = (TextView) findViewById(R.id.details_service_tx_executor);
        imgExecutorProfile = (ImageView) findViewById(R.id.details_service_img_profile);

        // The executor avatar opens that user's profile only after sendData has supplied
        // executorUser.
        imgExecutorProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (executorUser != null) {
                    UserController.getInstance().openProfileOrCabinet(DetailHelpOnRoadServiceActivity.this, executorUser.getId());
                }
            }
        });

        txExecutorTxRating = (TextView) findViewById(R.id.details_service_rating_label);
        txExecutorUserName = (TextView) findViewById(R.id.details_service_tx_executor_name);
        ratingBarExecutor = (RatingBar) findViewById(R.id.details_service_tx_rating);

        txDate = (TextView) findViewById(R.id.detail_service_tx_date);
        btnCallToClient = (Button) findViewById(R.id.detail_service_request_);
        txCategory = (TextView) findViewById(R.id.detail_service_tx_category);
        txRequestDenied = (Button) findViewById(R.id.detail_service_request_denied);

        imgPreview = (ImageView) findViewById(R.id.detail_service_img_profile);

        // Resets the scroll position to the top on every creation.
        final ScrollView scrollView = (ScrollView) findViewById(R.id.scroll_view);
        scrollView.setSmoothScrollingEnabled(true);
        scrollView.setScrollX(0);
        scrollView.setScrollY(0);
        scrollView.invalidate();

        // установка диалога загрузки
        fragment = ProgressDialogFragment.newInstance();
        // Shown before any loading starts. It is dismissed when the advert loaded by id arrives or
        // its request fails, or at once when there is nothing to load.
        fragment.show(getSupportFragmentManager(), "PROGRESSBAR");

        MyApp.getInstance();


        // если передан только ID, загружаем объявление с сервера, иначе берём модель из интента
        final Intent intent = getIntent();
        // 0 means no id was passed, which selects the parcelled MODEL path below.
        int model_id_ = intent.getIntExtra("MODEL_ID", 0);
        mode = intent.getIntExtra("MODE", MODE_WORKING);
        if (mode == MODE_TESTING) {
            // нечего не надо загружать, сразу работаем
            fragment.dismiss();
        } else {
            if (model_id_ == 0) {
                // On this path the intent must carry a MODEL parcelable, since its id is read
                // straight away.
                model = intent.getExtras().getParcelable("MODEL");
                model_id = model.getId();
                // The view is recorded and the count requested before init fills the views; the
                // count response can land after init and then overwrites the number init wrote.
                addViewToAdverts(model.getId());
                getCountViews();
                init(model);
                fragment.dismiss();
            } else {
                // Stored in the field because getCountViews, showAnotherComments and
                // onSaveInstanceState all read model_id rather than the local value.
                model_id = model_id_;
                addViewToAdverts(model_id);
                // Here init runs only later, from the response handler, and the progress dialog
                // stays up until that response or its error.
                getInfoAdverts(model_id); // получаем информацию из бд
                getCountViews();
            }
        }


        Log.d("app_log", (savedInstanceState != null) + "");

        // The adapter's boolean constants decide the visibility; when the extra is missing the
        // denied-request button is hidden.
        final boolean showDeniedRequestButton = intent.getBooleanExtra("REQUEST_DENIED_BUTTON_VISIBILITY", AdvertsItemAdapter.HIDE_REQUEST_BUTTON);
        int _visibility = showDeniedRequestButton == AdvertsItemAdapter.SHOW_REQUEST_BUTTON ? View.VISIBLE : View.GONE;
        txRequestDenied.setVisibility(_visibility);


        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest;
        // Debug builds mark the emulator and one configured device as test devices for the banner;
        // other builds send a plain request.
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

    // плолучает информацию о заказе
    private void getInfoAdverts(int item_id) {
        // Builds a GET URL from the action code and the advert id through MyRequest.
        final String url = new MyRequest()
                .add("action", 44)
                .add("id", item_id)
                .build();
        JsonObjectRequest js1 = new JsonObjectRequest(Request.Method.GET, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Replaces any model taken from the intent; views come from the response's "views"
                // key, and optInt gives 0 when it is absent.
                model = new Adverts(response);
                model.setViews(response.optInt("views"));
                // Убираем диалог загрузки, если он создан.
                if (fragment != null) {
                    // The allowing-state-loss variant avoids an exception when the response
                    // arrives after the activity's state has been saved.
                    fragment.dismissAllowingStateLoss();
                }
                btnLocation.setText(model.getLocation());
                init(model);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure only the dialog closes; init never runs, so the views keep their
                // layout defaults.
                fragment.dismissAllowingStateLoss();
            }
        });

        MyApp.getRequestQueue().add(js1);

    }

    /**
     * A confirmed complaint leads here, and nothing opens until the author has loaded.
     */
    private void openComplainActivity() {
        if (advertUser != null) {
            Intent intent = new Intent(this, UserComplainActivity.class);
            intent.putExtra("PROFILE_USER_MODEL", advertUser);
            startActivity(intent);
        }

    }

    /**
     * Expects an outer array whose first element is an array holding an object at index 1 with
     * "user_id"; that id and this activity are handed to UserController.findUserById. Any shape
     * mismatch is only logged.
     */
    private void findPersonExecutor(int item_id) {
        String url = new MyRequest()
                .add("action", 38)
                .add("item_id", item_id)
                .build();

        Log.d("app_log", url);

        JsonArrayRequest jsonRequest = new JsonArrayRequest(Request.Method.GET, url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                try {
                    JSONObject jsonValues = response.getJSONArray(0).getJSONObject(1);
                    int user_id = jsonValues.getInt("user_id");
                    UserController.findUserById(DetailHelpOnRoadServiceActivity.this, user_id);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        MyApp.getRequestQueue().add(jsonRequest);

    }

    // получаем количество просмотров
    private void getCountViews() {
        // Uses the advert id held in model_id; the button shows the response's "views" string, and
        // a missing key leaves the previous text.
        String url = new MyRequest()
                .add("action", 44)
                .add("item_id", model_id)
                .build();

        JsonObjectRequest js = new JsonObjectRequest(url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    txBtnShowViews.setText(response.getString("views"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });

        MyApp.addRequest(js);
    }

    /**
     * Precondition: the action bar set in onCreate exists and model has a non-null description and
     * location. Price text comes from the currency_tenge format with the price and MyApp.CURRENCY
     * as arguments, and an empty location hides the whole location row.
     */
    private void init(final Adverts model) {

        getSupportActionBar().setTitle(model.getTitle());
        txTitle.setText(model.getTitle());
        txContent.setText(Html.fromHtml(model.getDescription()));
        txMoney.setText(String.format(getString(R.string.currency_tenge), model.getPrice(), MyApp.CURRENCY));
        txDate.setText(PrettyTime.getTimeAgo(model.getTime()));

        // Starts the author request, and advertUser becomes usable only when its response arrives.
        getAdvertUsername(model.getUser_id());

        btnLocation.setText(model.getLocation());
        txBtnShowViews.setText(String.valueOf(model.getViews()));

        if (model.getLocation().length() == 0) {
            lnLocation.setVisibility(View.GONE);
        }

    }

    /**
     * Sends the view-count increment and ignores both the response and any error.
     */
    private void addViewToAdverts(int model_id) {
        String url = new MyRequest()
                .add("action", 47)
                .add("id", model_id)
                .build();

        StringRequest js = new StringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        MyApp.addRequest(js);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // This runs after onCreate, so it replaces the model and id set from the intent; it does
        // not refill the views.
        model = savedInstanceState.getParcelable("OBJECT");
        model_id = savedInstanceState.getInt("MODEL_ID");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // model can still be null here, in testing mode or while the advert load is pending.
        outState.putParcelable("OBJECT", model);
        outState.putInt("MODEL_ID", model_id);
        super.onSaveInstanceState(outState);
    }

    // создание опций меню
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.adverts_details, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Home finishes the screen with a slide-out animation and consumes the click.
        if (id == android.R.id.home) {
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            finish();
            return true;
        }

        // The complaint item asks for confirmation first; "yes" calls openComplainActivity, while
        // "no" and cancelling do nothing.
        if (id == R.id.action_complain) {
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
     * Expects an array of arrays, each holding at index 1 an object with "avatar". Each entry
     * shows its avatar and replaces advertUser, so the last parsable entry wins and a malformed
     * one is logged and skipped.
     */
    private void getAdvertUsername(int user_id) {
        _temp_url = new MyRequest()
                .add("action", "8")
                .add("user_id", user_id)
                .build();
        JsonArrayRequest j1 = new JsonArrayRequest(Request.Method.GET, _temp_url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Log.d("app_log", response.toString());


                for (int i = 0; i < response.length(); i++) {
                    try {
                        JSONArray jsonArray = response.getJSONArray(i);
                        JSONObject jsonObj = jsonArray.getJSONObject(1);

                        ImageLoader.getInstance().displayImage(jsonObj.getString("avatar"), imgPreview, MyApp.roundedImageOptions, MyApp.imgProfileListener);
                        advertUser = new User(jsonObj);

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
     * Requests the comments each time it is called, but parses them only while
     * full_comments_models is empty. For example, a first tap returning 3 comments passes those 3
     * in MODELS, and a second tap passes the same 3 even if the server now has 4.
     */
    public void showAnotherComments(View view) {
        Log.d("app_log", "showAnotherComments");
        _temp_url = new MyRequest()
                .add("action", "7")
                .add("id", model_id)
                .build();
        JsonArrayRequest j1 = new JsonArrayRequest(Request.Method.GET, _temp_url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                if (full_comments_models.size() == 0) {
                    for (int i = 0; i < response.length(); i++) {
                        try {
                            JSONArray jsonArray = response.getJSONArray(i);
                            JSONObject jsonObj = jsonArray.getJSONObject(1);
                            full_comments_models.add(new Comments(jsonObj));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                Log.d("app_log", full_comments_models.size() + " models comments");
                // An empty list or a failed request opens the comments screen with only MODEL_ID
                // and no MODELS extra.
                if (full_comments_models.size() != 0) {
                    Intent intent = new Intent(DetailHelpOnRoadServiceActivity.this, AllCommentsActivity.class);
                    intent.putExtra("MODEL_ID", model_id);

                    intent.putParcelableArrayListExtra("MODELS", full_comments_models);
                    startActivityForResult(intent, 0);

                } else {
                    Intent intent = new Intent(DetailHelpOnRoadServiceActivity.this, AllCommentsActivity.class);
                    intent.putExtra("MODEL_ID", model_id);
                    startActivityForResult(intent, 0);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request still opens the comments screen, with only the advert id.
                Intent intent = new Intent(DetailHelpOnRoadServiceActivity.this, AllCommentsActivity.class);
                intent.putExtra("MODEL_ID", model_id);
                startActivityForResult(intent, 0);
            }
        });

        MyApp.getRequestQueue().add(j1);

    }

    /**
     * Reads the author id from model, so model must already be set; it is not set in testing mode
     * or before the advert load returns.
     */
    public void onClickOpenUserProfile(View view) {
        // открытие профиля автора объявления
        UserController.getInstance().openProfileOrCabinet(this, model.getUser_id());

    }

    // получение информации
    @Override
    public void sendData(Object data) {

        // The data must be a User, because it is cast directly; a User also makes the hidden
        // executor layout visible.
        executorUser = (User) data;
        txExecutorUserName.setText(executorUser.getName());
        ImageLoader.getInstance().displayImage(executorUser.getAvatar(), imgExecutorProfile, MyApp.roundedImageOptions, MyApp.imgProfileListener);
        View layout = findViewById(R.id.details_service_layout);
        layout.setVisibility(View.VISIBLE);
        // When either rating call throws ArithmeticException, both the label and the bar fall back
        // to 0.
        try {
            txExecutorTxRating.setText(executorUser.getRatingStringValue());
            RatingBar ratingBar = (RatingBar) findViewById(R.id.details_service_tx_rating);
            ratingBar.setRating(executorUser.getRatingValue());
        } catch (ArithmeticException ex) {
            // то, что рейтинга вообще нет.
            txExecutorTxRating.setText(String.valueOf(0));
            RatingBar ratingBar = (RatingBar) findViewById(R.id.details_service_tx_rating);
            ratingBar.setRating(0);
        }
    }


    public void openMaps(View view) {
        // открываем карту с местоположением объявления
        Intent _intent = new Intent(this, YandexMapsActivity.class);
        // Passes the current model, which may still be null before loading finishes or in testing
        // mode.
        _intent.putExtra("MODEL", model);
        startActivity(_intent);
    }

    public void callToUser(View view) {
        // Without the permission this only requests it. onRequestPermissionsResult then calls this
        // method again to place the call, if the permission was granted.
        if (!permissionHelper.isPermissionGranted(PERMISSION_CALL)) {
            permissionHelper.setForceAccepting(true).request(PERMISSION_CALL);
        } else {
            // автор объявления ещё не загружен
            if (advertUser == null) {
                return;
            }

            Intent intent2 = new Intent(
                    Intent.ACTION_CALL,
                    Uri.parse("tel: " + advertUser.getPhone()));
            // Checks the permission once more through ActivityCompat right before dialling, and
            // returns without calling if it is not granted.
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            startActivity(intent2);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The view argument is not used by callToUser, so null is passed. This runs for every
        // request code, and calls only once the permission is granted.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            callToUser(null);
        }
    }

    /**
     * All six OnPermissionCallback methods are left empty; the call after a grant is placed from
     * onRequestPermissionsResult instead.
     */
    @Override
    public void onPermissionGranted(String[] permissionName) {

    }

    @Override
    public void onPermissionDeclined(String[] permissionName) {

    }

    @Override
    public void onPermissionPreGranted(String permissionsName) {

    }

    @Override
    public void onPermissionNeedExplanation(String permissionName) {

    }

    @Override
    public void onPermissionReallyDeclined(String permissionName) {

    }

    @Override
    public void onNoPermissionNeeded() {

    }
}
