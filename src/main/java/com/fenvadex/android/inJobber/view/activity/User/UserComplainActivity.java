/*
 * Shows the profile of a user passed in through the launching Intent and sends a complaint about
 * that user to the server. onCreate reads the User parcelable, fills the name, email, phone and
 * rating views, and loads the avatar in the background with a default drawable as fallback.
 * OnClickSendToServerComplain builds a GET URL through MyRequest from the profiled user's id and
 * the typed text, then queues it on the app-wide Volley queue. On success a toast is shown and the
 * screen closes; on failure a toast is shown and the screen stays open. The send handler depends
 * on userProfile having been set in onCreate.
 */
package com.fenvadex.android.inJobber.view.activity.User;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatRatingBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.fenvadex.android.inJobber.R;
import com.fenvadex.android.inJobber.models.User;
import com.fenvadex.android.inJobber.utils.MyApp;
import com.fenvadex.android.inJobber.utils.MyRequest;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UserComplainActivity extends AppCompatActivity {

    private User userProfile;
    private EditText edComplainText;
    private int complain_user_id = 0;
    private TextView profile_full_name,profile_email;
    private ImageView profile_imageView;
    private AppCompatRatingBar ratingBarUser;
    private TextView txRatingBar,profile_telephone;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_complain);

        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //FIND id VIEWS
        edComplainText = findViewById(R.id.user_complain_ed_text);
        profile_full_name = findViewById(R.id.profile_full_name);
        profile_email = findViewById(R.id.profile_email);
        profile_imageView = findViewById(R.id.profile_imageView);
        profile_telephone = findViewById(R.id.profile_telephone);
        ratingBarUser = findViewById(R.id.user_profile_ratingbar);
        txRatingBar = findViewById(R.id.user_profile_ratingbar_tx);
        //GET DATA USER PROFILE

        Intent intent = getIntent();
        // The launching Intent must carry a User parcelable under this key; getExtras() is
        // dereferenced directly, so a launch with no extras fails on this line.
        userProfile = intent.getExtras().getParcelable("PROFILE_USER_MODEL");

        userProfile = intent.getExtras().getParcelable("PROFILE_USER_MODEL");

        // A missing profile stops creation with an exception rather than showing an empty card,
        // because the send handler later reads userProfile.getId().
        if (userProfile == null)
        {
            throw new NullPointerException("USER_PROFILE_NOT_FOUND");
        }

        profile_full_name.setText(userProfile.getName());
        profile_email.setText(userProfile.getEmail());
        profile_telephone.setText(userProfile.getPhone());
        ratingBarUser.setRating(userProfile.getRatingValue());
        txRatingBar.setText(userProfile.getRatingStringValue());


        // The avatar loads asynchronously with the shared rounded display options. Both callbacks
        // set the default circle drawable, which covers a completed load that returned a null
        // bitmap as well as an outright failure.
        ImageLoader.getInstance().displayImage(userProfile.getAvatar(), profile_imageView, MyApp.roundedImageOptions, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, android.graphics.Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);
                if (loadedImage == null) {
                    ((ImageView) view).setImageResource(R.drawable.ic_male_fill_circle);
                }
            }
            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                super.onLoadingFailed(imageUri, view, failReason);
                ((ImageView) view).setImageResource(R.drawable.ic_male_fill_circle);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the toolbar Up arrow is handled, and it acts like the back button. Any other item
        // returns false, so it is left to other handlers.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return false;
    }

    /**
     * Keep this public with a single View parameter if it is bound from the layout's onClick. The
     * text is sent URL-encoded, even if empty, and nothing blocks repeat taps, so each tap queues
     * another complaint.
     */
    public void OnClickSendToServerComplain(View view) throws UnsupportedEncodingException {

        MyApp.getInstance().trackEvent("Жалоба", "Отправка жалоба к услугодателю!", "");
        // The request is identified by action 27 and names the profiled user, not the one filing
        // the complaint. The text is URL-encoded here before MyRequest adds it to the query.
        String _temp_url = new MyRequest()
                .add("action", 27)
                .add("user_id", userProfile.getId())
                .add("text",URLEncoder.encode(edComplainText.getText().toString(), "utf-8"))
                .build();

        StringRequest strRequest = new StringRequest(Request.Method.GET, _temp_url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // On success the complaint screen is closed with finish(), after the toast
                        // is shown using this activity as context.
                        Toast.makeText(UserComplainActivity.this, "Ваша жалоба будет расмотренна", Toast.LENGTH_LONG).show();
                        finish();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure the activity stays open and the typed text is kept, so the
                        // user can tap send again.
                        Toast.makeText(UserComplainActivity.this, "Сообщение не отправилось!Повторите, попытку позднее .  . .", Toast.LENGTH_SHORT).show();
                    }
                });
        // Volley sends the request on the shared queue and delivers the listener callbacks on the
        // main thread, so the toasts and finish() run on the UI thread.
        MyApp.getRequestQueue().add(strRequest);
    }
}
