/*
 * Shows the cabinet of the user held by UserController: header fields and avatar, up to three
 * comments, up to three of the user's own adverts, and controls to replace or remove the avatar.
 * onCreate binds the views, fills them from the cached user, sends the first comments request and
 * shows a progress fragment. onResume re-fetches the profile and starts an AutoRefreshAsyncTask
 * whose progress updates re-request comments and adverts; onPause cancels that task. A new avatar
 * comes from the camera, the gallery result or the image picker, each of which sets the shared
 * fields bitmap, image_name, extension and file_size before calling uploadImage. uploadImage's
 * getParams reads those fields, and a successful reply is stored in shared preferences and in the
 * user model.
 */
package com.fenvadex.android.inJobber.view.activity.User;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatRatingBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.fenvadex.android.inJobber.R;
import com.fenvadex.android.inJobber.adapter.AdvertsItemAdapter;
import com.fenvadex.android.inJobber.adapter.CommentsAdapter;
import com.fenvadex.android.inJobber.adapter.SocialProfileAdapter;
import com.fenvadex.android.inJobber.controller.UserController;
import com.fenvadex.android.inJobber.library.viewpagerindicator.DividerSpaceLine;
import com.fenvadex.android.inJobber.models.Adverts;
import com.fenvadex.android.inJobber.models.Comments;
import com.fenvadex.android.inJobber.models.User;
import com.fenvadex.android.inJobber.utils.AutoRefreshAsyncTask;
import com.fenvadex.android.inJobber.utils.MyApp;
import com.fenvadex.android.inJobber.utils.MyRequest;
import com.fenvadex.android.inJobber.utils.PhotoOfferInterface;
import com.fenvadex.android.inJobber.view.activity.Adverts.AdvertsAddActivity;
import com.fenvadex.android.inJobber.view.activity.Adverts.AdvertsHistoryActivity;
import com.fenvadex.android.inJobber.view.activity.AllCommentsActivity;
import com.fenvadex.android.inJobber.view.dialogs.ConfirmDialog;
import com.fenvadex.android.inJobber.view.dialogs.ProgressDialogFragment;
import com.fenvadex.android.inJobber.view.dialogs.TakePhotoLVDialog;
import com.fastaccess.permission.base.PermissionHelper;
import com.fastaccess.permission.base.callback.OnPermissionCallback;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.yazeed44.imagepicker.model.ImageEntry;
import net.yazeed44.imagepicker.util.Picker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The PhotoOfferInterface methods handle the photo choices, OnPermissionCallback receives
 * PermissionHelper results and ConfirmDialog.Communicator supplies getMessageFromDialog. Most
 * fields are shared between Volley callbacks and the photo flow; Volley delivers its responses on
 * the main thread, so these fields are only touched there.
 */
public class UserCabinetActivity extends AppCompatActivity implements PhotoOfferInterface, OnPermissionCallback, ConfirmDialog.Communicator {
    /**
     * Static, so MyRequest builds it once, with action 22, when the class loads; every avatar
     * upload posts to it.
     */
    private static String UPLOAD_URL = new MyRequest().add("action", 22).build();
    private AdvertsItemAdapter AdvertsAdapter;
    private RecyclerView recyclerViewSocial;
    private SocialProfileAdapter social_adapter;
    private RecyclerView recyclerViewAdverts;
    private RecyclerView recyclerViewComments;
    /**
     * Holds at most three adverts of the current user; rebuilt by showAdvertsByGroupId and handed
     * to AdvertsAdapter.
     */
    private ArrayList<Adverts> Adverts_models = new ArrayList<>();
    /**
     * Scratch fields overwritten for each element parsed in the comments and adverts responses;
     * they carry nothing between calls.
     */
    private JSONObject _temp_jsonObject;
    private Adverts temp_model;
    private CommentsAdapter CommentsAdapter;
    private AutoRefreshAsyncTask autoRefreshAsyncTask;
    /**
     * The up to three comments shown inline, taken from the front of all_commentsArray.
     */
    private ArrayList<Comments> Comments_Models = new ArrayList<>();
    /**
     * Length of the last comments reply that was applied. A later reply of the same length is
     * ignored, so content that changes without changing the count is not redrawn.
     */
    private int lastCommentsSize = 0;
    private Button btnAdvertsShow;
    /**
     * image_name, file_size, extension and bitmap describe the pending upload; each photo source
     * sets all four before calling uploadImage.
     */
    private String image_name = "";
    private String file_size = "";
    /**
     * Minimum side in pixels for decodeFile; the image is halved only while both sides stay at or
     * above it.
     */
    private int REQUIRED_SIZE_WIDTH = 300;
    private String extension;
    TextView txName;
    TextView txEmail;
    private TextView txRatingLabel;
    TextView txCityCountry;
    TextView txTelephone;
    private TextView tx_no_comments;
    private TextView tx_no_adverts;
    TextView txBin;
    private ImageView imgProfile;
    private String picturePath;
    public static int PICK_PHOTO_OBV = 34; // image select id for choosing image from gallery in user obv page
    private Bitmap bitmap;
    /**
     * Request code for the camera intent, matched in onActivityResult.
     */
    private static final int REQUEST_CAMERA = 24;
    private AppCompatRatingBar userRatingBar;
    private Comments temp_comments_model;
    private PermissionHelper permissionHelper;
    /**
     * Compared with the permission names passed to onRequestPermissionsResult and
     * onPermissionGranted to choose camera or gallery.
     */
    final String PERMISSION_CAMERA = Manifest.permission.CAMERA;
    final String PERMISSION_READ_EXTERNAL_STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE;
    final String PERMISSION_WRITE_EXTERNAL_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private Button showMoreComments;
    /**
     * Every comment parsed from the last applied reply, in reverse of the server's order; passed
     * whole to AllCommentsActivity.
     */
    private ArrayList<Comments> all_commentsArray = new ArrayList<>();
    /**
     * Shown at the end of onCreate and dismissed by any reply, success or error, to the profile or
     * adverts request.
     */
    private ProgressDialogFragment fragment;
    /**
     * Same role as lastCommentsSize, for the adverts reply.
     */
    private int lastAdvertsSize = 0;
    private Button profile_btn_add_adverts;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_cabinet);
        // Registers this activity with the MyApp singleton before MyApp is used on the next line;
        // it is called again after the views are bound.
        MyApp.getInstance().onCreate(this);
        // The currency is chosen from the cached user's country id.
        MyApp.setCURRENCY(UserController.getInstance().getUser().getCountry());

        permissionHelper = PermissionHelper.getInstance(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        txName = (TextView) findViewById(R.id.profile_full_name);
        txEmail = (TextView) findViewById(R.id.profile_email);
        tx_no_adverts = (TextView)findViewById(R.id.cabinet_tx_no_adverts);
        tx_no_comments = (TextView)findViewById(R.id.cabinet_tx_no_comments);
        userRatingBar = (AppCompatRatingBar) findViewById(R.id.user_profile_ratingbar);
        txRatingLabel = (TextView) findViewById(R.id.user_profile_ratingbar_tx);
        txCityCountry = (TextView) findViewById(R.id.profile_country_city);
        txTelephone = (TextView) findViewById(R.id.profile_telephone);
        imgProfile = (ImageView) findViewById(R.id.profile_imageView);
        showMoreComments = (Button) findViewById(R.id.button110);
        profile_btn_add_adverts = (Button)findViewById(R.id.profile_btn_add_adverts);
        MyApp.getInstance().onCreate(this);
        // Fills the header from the cached user at once, so the screen shows data while the
        // profile request from onResume is in flight.
        User user = UserController.getInstance().getUser();
        txName.setText(user.getName());
        txEmail.setText(user.getEmail());
        txRatingLabel.setText(user.getRatingStringValue());
        // Five stars; setRating receives the user's float value unchanged.
        userRatingBar.setNumStars(5);
        userRatingBar.setRating(user.getRatingValue());

        // Initialize Recyclerview for adverts item type
        recyclerViewAdverts = (RecyclerView) findViewById(R.id.android_support_v7_widget_RecyclerView);
        recyclerViewAdverts.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        // Each list here has nested scrolling turned off, so it does not take part in nested
        // scrolling with its parent.
        recyclerViewAdverts.setNestedScrollingEnabled(false);

        //------------------------------------------------------------------------------------//
        // Initialize Recyclerview for comments item type
        recyclerViewComments = (RecyclerView) findViewById(R.id.android_support_v7_widget_RecyclerView3);
        recyclerViewComments.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        recyclerViewComments.setNestedScrollingEnabled(false);
        // Spacing between comment rows. The adverts list gets its decoration only when its adapter
        // is first created.
        recyclerViewComments.addItemDecoration(new DividerSpaceLine(20));
        btnAdvertsShow = (Button) findViewById(R.id.profile_btn_show_all_adverts);
        //-------------------------------------------------------------------------------------//

        social_adapter = new SocialProfileAdapter(this);
        recyclerViewSocial = (RecyclerView)findViewById(R.id.android_support_v7_widget_RecyclerView2);
        recyclerViewSocial.setHasFixedSize(true);
        recyclerViewSocial.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewSocial.setAdapter(social_adapter);
        recyclerViewSocial.setNestedScrollingEnabled(false);


        // First comments request. Adverts are requested only when the auto-refresh task reports
        // progress, which starts after onResume.
        showUserComments();

        // Shows the cached avatar; a null bitmap or a failed load falls back to the default circle
        // icon.
        ImageLoader.getInstance().displayImage(UserController.getInstance().getUser().getAvatar(), imgProfile, MyApp.roundedImageOptions, new SimpleImageLoadingListener(){
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);
                if ( loadedImage == null) ((ImageView)view).setImageResource(R.drawable.ic_male_fill_circle);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                super.onLoadingFailed(imageUri, view, failReason);
                ((ImageView)view).setImageResource(R.drawable.ic_male_fill_circle);
            }
        });


        // Shown after the views are ready. dismissAllowingStateLoss in the request callbacks does
        // not throw if the activity state was already saved.
        fragment = ProgressDialogFragment.newInstance();
        fragment.show(getSupportFragmentManager(), "PROGRESSBAR");

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelling and clearing the field makes onResume build a new task, because an AsyncTask
        // instance can be executed only once.
        if (autoRefreshAsyncTask!=null){
            autoRefreshAsyncTask.cancel(true);
            autoRefreshAsyncTask = null;
        }
    }

    /**
     * Requests action 8 for the given id and applies the first element that parses to the header
     * and avatar.
     */
    private void showUserProfile(@NonNull int user_id){
        String _temp_url = new MyRequest().add("action","8")
                .add("user_id",user_id)
                .build();

        JsonArrayRequest jsonRequest = new JsonArrayRequest(Request.Method.GET, _temp_url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Log.d("app_log",response.toString());
                // Dismissed before parsing, so the progress fragment goes away even when no
                // element parses.
                fragment.dismissAllowingStateLoss();
                for (int i=0;i<response.length();i++){
                    try{
                        // Each element is expected to be an array whose index 1 holds the user
                        // object. An element that throws JSONException is logged, and the next
                        // element is tried.
                        JSONObject jsonObject = response.getJSONArray(i).getJSONObject(1);
                        User us = new User(jsonObject);
                        userRatingBar.setRating(us.getRatingValue());
                        txRatingLabel.setText(us.getRatingStringValue());
                        txName.setText(us.getName());
                        txEmail.setText(us.getEmail());
                        ImageLoader.getInstance().displayImage(us.getAvatar(),imgProfile, MyApp.roundedImageOptions,new SimpleImageLoadingListener(){
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                super.onLoadingComplete(imageUri, view, loadedImage);
                                if ( loadedImage == null) ((ImageView)view).setImageResource(R.drawable.ic_male_fill_circle);
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                super.onLoadingFailed(imageUri, view, failReason);
                                ((ImageView)view).setImageResource(R.drawable.ic_male_fill_circle);
                            }
                        });
                        // Stops after the first element that parsed, so later elements never
                        // overwrite the header.
                        break;
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On error the header keeps the cached values set in onCreate.
                fragment.dismissAllowingStateLoss();
            }
        });
        MyApp.getRequestQueue().add(jsonRequest);
    }

    @Override
    protected void onResume() {
        super.onResume();
        User user = UserController.getInstance().getUser();
        // Location and phone are re-read from the cached user on every resume. A country id of 0
        // shows the not_selected text instead of "country, city".
        if (user.getCountry() != 0)
            txCityCountry.setText(user.getCountry_name() + ", " + user.getCity_name());
        else
            txCityCountry.setText(getString(R.string.not_selected));
        txTelephone.setText(user.getPhone());
        // Fresh profile data is fetched on every resume, not only on creation.
        showUserProfile(UserController.getInstance().getUser().getId());
        // A task is built only when onPause cleared the field. Each progress update re-requests
        // the comments and the adverts of the current user, with group id 4.
        if (autoRefreshAsyncTask==null) {
            autoRefreshAsyncTask = new AutoRefreshAsyncTask(){
                @Override
                protected void onProgressUpdate(Void... values) {
                    Log.d("app_log","Thread updated");
                    showUserComments();
                    showAdvertsByGroupId(4, UserController.getInstance().getUser().getId());
                    super.onProgressUpdate(values);
                }
            };
        }
        autoRefreshAsyncTask.execute();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean flag;
        switch (item.getItemId()) {
            // The toolbar up arrow enabled in onCreate acts like the back button.
            case android.R.id.home:
                onBackPressed();
                flag = true;
                break;

            default:
                flag = super.onOptionsItemSelected(item);
        }
        return flag;
    }

    /**
     * Requests action 25 for the cached user. The inline list is rebuilt only when the reply
     * length is non-zero and differs from lastCommentsSize.
     */
    private void showUserComments(){
        String _temp_url = new MyRequest().add("action",25)
                .add("user_id",UserController.getInstance().getUser().getId())
                .build();
        Log.d("app_log",_temp_url);
        JsonArrayRequest jsonRequest = new JsonArrayRequest(Request.Method.GET, _temp_url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // Example: lastCommentsSize is 0 and 5 elements arrive, so the lists are
                        // rebuilt and 5 is stored; a next reply of 5 is skipped. An empty reply
                        // never changes the views, so the empty label keeps whatever visibility it
                        // had.
                        if (response.length() != lastCommentsSize && response.length()>0) {
                            lastCommentsSize = response.length();
                            all_commentsArray.clear();
                            Comments_Models.clear();
                            for (int i = 0; i < response.length(); i++) {
                                try {
                                    // Same element shape as the profile reply, with the object at
                                    // index 1 of each inner array. Elements that fail to parse are
                                    // skipped, so all_commentsArray can be shorter than
                                    // lastCommentsSize.
                                    _temp_jsonObject = response.getJSONArray(i).getJSONObject(1);
                                    temp_comments_model = new Comments(_temp_jsonObject);
                                    all_commentsArray.add(temp_comments_model);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Reversed before trimming, so the three shown are the last three in
                            // the server's order.
                            Collections.reverse(all_commentsArray);
                            int count = 0;
                            for (int i=0;i<all_commentsArray.size();i++){
                                // count grows only after a successful add, so at most three models
                                // are copied while the loop still visits every element. Example: 5
                                // parsed comments, so indices 0, 1 and 2 are copied.
                                if (count<3)
                                try {
                                    temp_comments_model = all_commentsArray.get(i);
                                    Comments_Models.add(temp_comments_model);
                                    count++;
                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                }
                            }

                            if (Comments_Models.size() > 0) {
                                // Once the adapter exists it only receives the new models. The
                                // first non-empty result creates it and attaches it with a fresh
                                // layout manager.
                                if (CommentsAdapter != null) {
                                    CommentsAdapter.setModels(Comments_Models);
                                } else {
                                    CommentsAdapter = new CommentsAdapter(UserCabinetActivity.this, Comments_Models);
                                    recyclerViewComments.setLayoutManager(new LinearLayoutManager(UserCabinetActivity.this));
                                    recyclerViewComments.setHasFixedSize(true);
                                    recyclerViewComments.setAdapter(CommentsAdapter);
                                }
                                tx_no_comments.setVisibility(View.GONE);
                            } else {
                                tx_no_comments.setVisibility(View.VISIBLE);
                            }

                            // The show-more button appears only when more comments were parsed
                            // than the three shown, e.g. 5 > 3; with 3 or fewer it is hidden.
                            showMoreComments.setVisibility(all_commentsArray.size()>3 ? View.VISIBLE:View.GONE);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // On error the empty label is shown, but the inline list keeps the rows it had.
                tx_no_comments.setVisibility(View.VISIBLE);
            }
        });
        MyApp.getRequestQueue().add(jsonRequest);
    }

    /**
     * Requests action 30 for user_id and keeps up to three of that user's adverts. The progress
     * fragment is also dismissed by any reply here.
     */
    private void showAdvertsByGroupId(int group_id, int user_id) {
        String _temp_url = new MyRequest().add("action", 30)
                .add("user_id", user_id)
                .build();
        Log.d("app_log", _temp_url);

        JsonArrayRequest jsonRequest = new JsonArrayRequest(Request.Method.GET, _temp_url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        fragment.dismissAllowingStateLoss();
                        // Same length guard as the comments: a non-empty reply whose length equals
                        // the last applied one leaves the list as it is.
                        if (lastAdvertsSize != response.length() && response.length()>0) {
                            lastAdvertsSize = response.length();
                            Adverts_models.clear();
                            for (int i = 0; i < response.length(); i++) {
                                try {
                                    _temp_jsonObject = response.getJSONArray(i).getJSONObject(1);
                                    temp_model = new Adverts(_temp_jsonObject);

                                    // Stops at the first advert owned by another user, or once
                                    // three are held, and reveals the show-all button. Example for
                                    // user 7: owners [7,7,7,7] add three, and the fourth breaks
                                    // the loop; [7,9,7] adds one and breaks at 9. This method
                                    // never hides the button again.
                                    if ((temp_model.getUser_id()!= user_id) || Adverts_models.size()>=3){
                                        btnAdvertsShow.setVisibility(View.VISIBLE);
                                        break;
                                    }else{
                                        Adverts_models.add(temp_model);
                                        Log.d("app_log",Adverts_models.size()+"");
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                }
                            }

                            // When no advert was kept, the add-adverts button and the empty label
                            // are shown instead of the list.
                            if (Adverts_models.size() > 0) {
                                if (AdvertsAdapter != null) {
                                    AdvertsAdapter.setModels(Adverts_models);
                                } else {
                                    // The decoration is added only when the adapter is created, so
                                    // repeated refreshes do not stack extra dividers.
                                    AdvertsAdapter = new AdvertsItemAdapter(UserCabinetActivity.this,Adverts_models);
                                    recyclerViewAdverts.setAdapter(AdvertsAdapter);
                                    recyclerViewAdverts.addItemDecoration(new DividerSpaceLine(getResources(), 10));
                                    recyclerViewAdverts.setLayoutManager(new LinearLayoutManager(UserCabinetActivity.this));
                                    recyclerViewAdverts.setHasFixedSize(true);
                                }
                                tx_no_adverts.setVisibility(View.GONE);
                                profile_btn_add_adverts.setVisibility(View.GONE);
                            }else{
                                profile_btn_add_adverts.setVisibility(View.VISIBLE);
                                tx_no_adverts.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                fragment.dismissAllowingStateLoss();
                // On error only the empty label is shown; any list already displayed stays.
                if (tx_no_adverts.getVisibility() != View.VISIBLE)
                    tx_no_adverts.setVisibility(View.VISIBLE);

            }
        });
        MyApp.getRequestQueue().add(jsonRequest);
    }

    public void onClickOpenEditChangeProfile(View view) {
        startActivity(new Intent(getApplicationContext(), UserEditChangeProfileActivity.class));
    }

    public void OnClickChangePhoto(View view) {
        // Shows TakePhotoLVDialog with an empty tag through the framework fragment manager, not
        // the support one used for the progress fragment.
        TakePhotoLVDialog dialog = TakePhotoLVDialog.getInstance();
        dialog.show(getFragmentManager(), "");
    }

    /**
     * Dismisses the upload dialog if there is one; an IllegalStateException from dismiss is logged
     * instead of propagating.
     */
    private void dialogDismiss(ProgressDialog dialog){
        if (dialog!=null)
            try{
                dialog.dismiss();
            }catch (IllegalStateException e){
                e.printStackTrace();
            }
    }

    private void uploadImage() {
        //Showing the progress dialog
        final ProgressDialog loading = ProgressDialog.show(this, "Uploading...", "Please wait...", false, false);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, UPLOAD_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        Log.d("app_log",s);
                        dialogDismiss(loading);
                        try {
                            Log.d("app_log", s);
                            dialogDismiss(loading);
                            // The body is wrapped in brackets so that a single JSON value, such as
                            // a quoted string, parses as element 0 and can be read back with
                            // getString(0).
                            JSONArray jsArray = new JSONArray("[" + s + "]");
                            Log.d("app_log", "Response:" + jsArray.getString(0));
                            SharedPreferences preferences2 = getSharedPreferences("APP",MODE_PRIVATE);
                            // The returned value is stored as PROFILE_IMAGE and as the user's
                            // avatar, and the user is persisted, so the avatar load in onCreate
                            // shows it next time.
                            preferences2.edit().putString("PROFILE_IMAGE",jsArray.getString(0)).apply();
                            ImageLoader.getInstance().displayImage(jsArray.getString(0),imgProfile, MyApp.roundedImageOptions);
                            UserController.getInstance().getUser().setAvatar(jsArray.getString(0));
                            UserController.getInstance().saveUserIntoShareMemory();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        dialogDismiss(loading);
                        try {
                            // networkResponse is null when no HTTP reply arrived; that
                            // NullPointerException is caught and logged like an encoding failure.
                            Log.d("app_log",new String(volleyError.networkResponse.data, "UTF-8"));
                        } catch (UnsupportedEncodingException  e) {
                            e.printStackTrace();
                        } catch (NullPointerException e){
                            e.printStackTrace();
                        }
                    }
                }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley calls getParams when it builds the request body, so the pending-upload
                // fields are read at that moment, not when uploadImage was called.
                String image = getStringImage(bitmap);

                Map<String, String> params = new HashMap<>();
                params.put("image", image);
                params.put("file_size", file_size);
                params.put("filename", image_name);
                params.put("extension", extension);
                // The user id is sent as a decimal string.
                params.put("user_id", ""+UserController.getInstance().getUser().getId());
                return params;
            }
        };
        MyApp.getRequestQueue().add(stringRequest);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Acts on the first decisive result. A granted camera or read permission starts its flow
        // and returns. A granted write permission opens the gallery and the loop continues. A
        // permanently denied one shows the settings dialog and returns. Example: read denied once
        // but not permanently, so nothing happens.
        for (int i=0;i<permissions.length;i++){
            if (grantResults[i]!=PackageManager.PERMISSION_DENIED){
                if (permissions[i].equals(PERMISSION_CAMERA)){
                    takePhotoFromCamera();
                    return;
                }else if (permissions[i].equals(PERMISSION_READ_EXTERNAL_STORAGE)){
                    uploadGallery();
                    return;
                }else if (permissions[i].equals(PERMISSION_WRITE_EXTERNAL_STORAGE)){
                    uploadGallery();
                }
            } else if (permissionHelper.isPermissionPermanentlyDenied(permissions[i])) {
                // Refused with "don't ask again": only the system settings can grant it now
                showAlertDialogSettings("Настройке", permissions[i].equals(PERMISSION_CAMERA) ? "Для загрузки вашего фото на профиль необходимо разрешение к камере"
                        : "Дорогой пользователь, для загрузки ваших фотографий в приложение, необходимо разрешить доступ к галереи телефона", permissions[i]);
                return;
            }
        }
    }

    /**
     * Re-encodes the already downsampled bitmap as JPEG at quality 100, then as Base64 with
     * DEFAULT flags, which inserts line breaks. The original file bytes are not sent, while
     * file_size still reports the original file's length.
     */
    public String getStringImage(Bitmap bmp) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] imageBytes = baos.toByteArray();
        String encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);
        return encodedImage;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try {
            // Gallery result: the content URI is resolved to a file path through the MediaStore
            // DATA column of its first row.
            if (requestCode ==PICK_PHOTO_OBV && resultCode == RESULT_OK) {
                Uri uri = data.getData();
                String[] projection = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
                cursor.moveToFirst();
                Log.d("app_log", DatabaseUtils.dumpCursorToString(cursor));
                int columnIndex = cursor.getColumnIndex(projection[0]);
                picturePath = cursor.getString(columnIndex);
                File file = new File(picturePath);
                image_name = file.getName();
                String[] filenameArray = image_name.split("\\.");
                // The extension is the text after the last dot; a name with no dot yields the
                // whole name. Example: "img.2.png" splits into three parts and gives "png".
                extension = filenameArray[filenameArray.length - 1];
                file_size = "" + file.length();
                bitmap = decodeFile(picturePath, REQUIRED_SIZE_WIDTH);
                Log.d("app_log", picturePath);
                cursor.close();
                uploadImage();
                Log.d("app_log", image_name + "  " + file_size);
            } else if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK) {
                    // With no output URI set, the camera returns only a small bitmap in the "data"
                    // extra. It is saved as a JPEG file so the same name, extension and size
                    // fields can be filled.
                    Bitmap thumbnail = (Bitmap) data.getExtras().get("data");
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                    // The app's own cache: the camera path asks for no storage permission
                    File destination = new File(getCacheDir(), System.currentTimeMillis() + ".jpg");
                    try {
                        destination.createNewFile();
                        FileOutputStream outputStream = new FileOutputStream(destination);
                        outputStream.write(bytes.toByteArray());
                        outputStream.close();
                        String picturePath = destination.getAbsolutePath();

                        image_name = destination.getName();
                        String[] filenameArray = image_name.split("\\.");
                        extension = filenameArray[filenameArray.length - 1];
                        file_size = "" + destination.length();
                        // The bitmap uploaded is decoded from the saved JPEG through decodeFile,
                        // not taken directly from the thumbnail.
                        bitmap = decodeFile(picturePath, REQUIRED_SIZE_WIDTH);
                        Log.d("app_log", picturePath);
                        uploadImage();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

            }
        }catch (NullPointerException e){
            // A null intent, cursor, path or extras lands here; the result is logged and dropped
            // without an upload.
            e.printStackTrace();
        }
    }

    /**
     * Decodes in two passes, bounds first and then downsampled pixels. It returns null if the file
     * cannot be opened or read, or if the decoder yields no bitmap.
     */
    private Bitmap decodeFile(String filePath, int REQUIRED_SIZE) {
        Bitmap bitmap = null;
        try {
            // Decode image size
            File file = new File(filePath);
            BitmapFactory.Options o = new BitmapFactory.Options();
            // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels
            // are allocated.
            o.inJustDecodeBounds = true;
            try (FileInputStream in = new FileInputStream(file)) {
                BitmapFactory.decodeStream(in, null, o);
            }

            //Find the correct scale value. It should be the power of 2

            int scale = 1;
            // Doubles the scale while both halved sides still reach REQUIRED_SIZE. Example:
            // 1200x900 with 300: 600 and 450 pass, so scale is 2; 300 and 225 fail, so it stops.
            // The decode is then about 600x450.
            while (o.outWidth / scale / 2 >= REQUIRED_SIZE && o.outHeight / scale / 2 >= REQUIRED_SIZE) {
                scale *= 2;
            }

            // Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            // A power-of-two inSampleSize makes the decoder keep every scale-th pixel in each
            // direction.
            o2.inSampleSize = scale;
            try (FileInputStream in = new FileInputStream(file)) {
                // A second stream is opened because the first was consumed by the bounds pass.
                bitmap = BitmapFactory.decodeStream(in, null, o2);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;

    }

    @Override
    public void takePhoto() {
        // When the camera permission is missing it is requested, and the grant reaches
        // onPermissionGranted or onRequestPermissionsResult, both of which open the camera. When
        // it is already granted the camera opens at once.
        if (!permissionHelper.isPermissionGranted(PERMISSION_CAMERA)) {
            permissionHelper.setForceAccepting(true).request(PERMISSION_CAMERA);
            //Manage Permission And Go To App Setting when permission is force denied (Don't ask again).
        } else if (permissionHelper.isPermissionPermanentlyDenied(PERMISSION_CAMERA)) {
            //On permission Permanently Denied
            showAlertDialogSettings("Настройке", "Для загрузки вашего фото на профиль необходимо разрешение к камере", PERMISSION_CAMERA);
        } else {
            takePhotoFromCamera();
        }
    }

    private void takePhotoFromCamera(){
        // No EXTRA_OUTPUT is set, which is why onActivityResult reads a thumbnail from the "data"
        // extra.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    @Override
    public void deletePhoto(int position) {
        // Clears the avatar locally in preferences and in the user model. It then sends the
        // request built by sendModifyDataFromServer with no listeners, so its outcome is not
        // checked. The default icon is shown at once.
        SharedPreferences preferences2 = getSharedPreferences("APP",MODE_PRIVATE);
        preferences2.edit().putString("PROFILE_IMAGE","").apply();
        UserController.getInstance().getUser().setAvatar("");
        UserController.getInstance().saveUserIntoShareMemory();
        MyApp.getRequestQueue().add(new StringRequest(UserController.getInstance().sendModifyDataFromServer(), null, null));

        imgProfile.setImageResource(R.drawable.ic_male_fill_circle);
    }

    @Override
    public void deletePhotoAnswer(int position, boolean answer) {

    }

    @Override
    public void UploadPhotoFromGallery() {
        // Checks read storage first, then write storage; each call requests at most one missing
        // permission, and the picker opens directly only when both are granted.
        if (!permissionHelper.isPermissionGranted(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            permissionHelper.setForceAccepting(true).request(PERMISSION_READ_EXTERNAL_STORAGE);
            //Manage Permission And Go To App Setting when permission is force denied (Don't ask again).
        } else if (permissionHelper.isPermissionPermanentlyDenied(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            //On permission Permanently Denied
            showAlertDialogSettings("Доступ к памяти", "Дорогой пользователь, для загрузки ваших фотографий в приложение, необходимо разрешить доступ к галереи телефона", PERMISSION_CAMERA);
        } else if (!permissionHelper.isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permissionHelper.setForceAccepting(true).request(PERMISSION_WRITE_EXTERNAL_STORAGE);
            //Manage Permission And Go To App Setting when permission is force denied (Don't ask again).
        } else if (permissionHelper.isPermissionPermanentlyDenied(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            //On permission Permanently Denied
            showAlertDialogSettings("Доступ к памяти", "Дорогой пользователь, для загрузки ваших фотографий в приложение, необходимо разрешить доступ к галереи телефона", PERMISSION_CAMERA);
        }else{
            uploadGallery();
        }
    }

    private void uploadGallery() {
        // setLimit(1) makes the picker return a single image, which MyPickListener uploads.
        Picker picker = new Picker.Builder(this, new MyPickListener(), R.style.MIP_theme)
                .setLimit(1)
                .setToolbarPopupTheme(R.style.AppTheme_PopupOverlay)
                .build();
        picker.startActivity();
    }


    public void OnClickOpenHistoryRequestWorkPage(View view) {
        Intent intent = new Intent(this,AdvertsHistoryActivity.class);
        // MODE tells AdvertsHistoryActivity which list to show; onClickUserAdverts opens the same
        // activity with SHOW_OBV_30.
        intent.putExtra("MODE",AdvertsHistoryActivity.SHOW_USER_HISTORY_19);
        startActivity(intent);
    }

    /**
     * Fills the same pending-upload fields as the gallery branch of onActivityResult from the
     * picked file path, then uploads. With the limit of 1 the loop makes one pass.
     */
    private class MyPickListener implements Picker.PickListener {

        @Override
        public void onPickedSuccessfully(ArrayList<ImageEntry> images) {
            for (int i = 0; i < images.size() ; i++)  {
                picturePath = images.get(i).path;
                File file = new File(picturePath);
                image_name = file.getName();
                String[] filenameArray = image_name.split("\\.");
                extension = filenameArray[filenameArray.length - 1];
                file_size = "" + file.length();
                bitmap = decodeFile(picturePath, REQUIRED_SIZE_WIDTH);
                Log.d("app_log", picturePath);
                uploadImage();
                Log.d("app_log", image_name + "  " + file_size);
            }
        }

        @Override
        public void onCancel() {

        }
    }

    public void OnClickShowAllComments(View view) {
        Intent intent = new Intent(this, AllCommentsActivity.class);
        intent.putExtra("MESSAGE_FIELD",false);
        // An ArrayList goes through the Serializable putExtra overload, so each Comments must be
        // serializable for the intent to be delivered. The full parsed list is passed, not only
        // the three shown.
        intent.putExtra("MODELS", all_commentsArray);
        startActivity(intent);
    }

    public void onClickUserAdverts(View view) {
        Intent intent = new Intent(this,AdvertsHistoryActivity.class);
        intent.putExtra("MODE",AdvertsHistoryActivity.SHOW_OBV_30);
        startActivity(intent);
    }

    public void onClickAdvertsAdd(View view) {
        startActivity(new Intent(this, AdvertsAddActivity.class));
    }

    /* *****************************************************************************************************************
    * **********************************   PERMISSION LISTENERS AND DIALOGS  ******************************************
    * *******************************************************************************************************************
    * */

    @Override
    public void onPermissionGranted(@NonNull String[] permissionName) {
        // Same dispatch as the grant branch of onRequestPermissionsResult: camera or read starts
        // its flow and breaks, and write opens the gallery and keeps looping.
        for (int i=0; i<permissionName.length; i++){
            if (permissionName[i].equals(PERMISSION_CAMERA)){
                takePhotoFromCamera();
                break;
            }else if (permissionName[i].equals(PERMISSION_READ_EXTERNAL_STORAGE)){
                uploadGallery();
                break;
            }else if (permissionName[i].equals(PERMISSION_WRITE_EXTERNAL_STORAGE)){
                uploadGallery();
            }
        }

    }

    @Override
    public void onPermissionDeclined(@NonNull String[] permissionName) {

    }

    @Override
    public void onPermissionPreGranted(@NonNull String permissionsName) {

    }

    @Override
    public void onPermissionNeedExplanation(@NonNull String permissionName) {
        // Shows an explanation dialog for the permission named; the three checks are independent,
        // and a given name matches at most one.
        if (permissionName.equals(PERMISSION_CAMERA)){
            showAlertDialog("Доступ к камере", "Дорогой пользователь, для загрузки вашей фотографии в профиль, необходимо разрешить доступ к камере телефона", permissionName);
        }
        if (permissionName.equals(PERMISSION_WRITE_EXTERNAL_STORAGE)){
            showAlertDialog("Доступ к памяти телефона", "Дорогой пользователь, для загрузки ваших фотографий в приложение, необходимо разрешить доступ к галереи телефона", permissionName);
        }
        if (permissionName.equals(PERMISSION_READ_EXTERNAL_STORAGE)){
            showAlertDialog("Доступ к памяти телефона", "Дорогой пользователь, для загрузки ваших фотографий в приложение, необходимо разрешить доступ к галереи телефона", permissionName);
        }
    }

    @Override
    public void onPermissionReallyDeclined(@NonNull String permissionName) {

    }

    @Override
    public void onNoPermissionNeeded() {

    }

    @Override
    public String getMessageFromDialog(String dialog_name, boolean status) {
        // On a positive answer, opens a fixed web page through ACTION_VIEW; the return value is
        // always null.
        if (status) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.portal.example/page.php?page_id=210&lang=1"));
            startActivity(intent);
        }
        return null;
    }

    private void showAlertDialog(String title, String message, @NonNull final String permission){
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("Запрос разрешение", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Asks the system again for the same permission once the user accepts the
                        // explanation.
                        permissionHelper.requestAfterExplanation(permission);
                    }
                }).create();
        dialog.show();
    }

    private void showAlertDialogSettings(String title, String message, @NonNull final String permission){
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton("Перейти к настройке", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens this app's page in the system settings, where permissions can be
                        // changed by hand. NEW_TASK starts it in a task of its own.
                        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                        dialog.cancel();
                    }
                })
                .setPositiveButton("Хорошо", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The positive button only closes the dialog, leaving the permission as it
                        // is.
                        dialog.cancel();
                    }
                }).create();
        dialog.show();
    }
}
