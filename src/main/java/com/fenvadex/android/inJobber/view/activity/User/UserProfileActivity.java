/*
 * Shows a profile in two steps. onCreate reads the id from the intent and asks UserController to
 * look the user up; the header stays empty until sendData receives the User and fills it. The id
 * and the loaded User are the only shared state, and the click handlers take one or the other: the
 * review list and the advert list need only the id, while a new review and a complaint pass the
 * whole User on. The review list is fetched here with Volley and handed to the next screen as
 * parcelables.
 */
package com.fenvadex.android.inJobber.view.activity.User;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.fenvadex.android.inJobber.R;
import com.fenvadex.android.inJobber.controller.UserController;
import com.fenvadex.android.inJobber.library.viewpagerindicator.DataSendCommunicator;
import com.fenvadex.android.inJobber.models.Comments;
import com.fenvadex.android.inJobber.models.User;
import com.fenvadex.android.inJobber.utils.MyApp;
import com.fenvadex.android.inJobber.utils.MyRequest;
import com.fenvadex.android.inJobber.view.activity.Adverts.AdvertsHistoryActivity;
import com.fenvadex.android.inJobber.view.activity.AllCommentsActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Another user's profile (extra "USER_ID"): name, avatar and rating from action 8, and the ways to
 * their reviews, their adverts, a new review and a complaint.
 */
public class UserProfileActivity extends AppCompatActivity implements DataSendCommunicator {
    /**
     * Taken from the intent once; the review request and the advert screen use it.
     */
    private int user_id;
    /**
     * Null until sendData runs; the review and complaint screens receive it under
     * PROFILE_USER_MODEL.
     */
    private User user;
    private TextView txName;
    private TextView txRatingLabel;
    private RatingBar userRatingBar;
    private ImageView imgProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);
        MyApp.getInstance().onCreate(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        txName = (TextView) findViewById(R.id.profile_full_name);
        txRatingLabel = (TextView) findViewById(R.id.user_profile_ratingbar_tx);
        userRatingBar = (RatingBar) findViewById(R.id.user_profile_ratingbar);
        imgProfile = (ImageView) findViewById(R.id.profile_imageView);

        // A missing extra yields 0, and that 0 is still passed to the lookup.
        user_id = getIntent().getIntExtra("USER_ID", 0);
        // No view is filled here; the name, rating and avatar are set only in sendData.
        UserController.findUserById(this, user_id);
    }

    @Override
    public void sendData(Object sending_data) {
        // The cast throws a ClassCastException if anything other than a User is sent.
        user = (User) sending_data;
        txName.setText(user.getName());
        txRatingLabel.setText(user.getRatingStringValue());
        // The star count is set before the rating so the value is drawn on five stars.
        userRatingBar.setNumStars(5);
        userRatingBar.setRating(user.getRatingValue());
        ImageLoader.getInstance().displayImage(user.getAvatar(), imgProfile, MyApp.roundedImageOptions, MyApp.imgProfileListener);
        // The buttons need the loaded user, so they show only now.
        findViewById(R.id.user_profile_buttons).setVisibility(View.VISIBLE);
    }

    /**
     * The user's reviews (action 25), newest first, shown read-only.
     */
    public void onClickShowComments(View view) {
        String url = new MyRequest().add("action", 25)
                .add("user_id", user_id)
                .build();
        Log.d("app_log", url);
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                ArrayList<Comments> comments = new ArrayList<>();
                try {
                    for (int i = 0; i < response.length(); i++) {
                        // Each element is itself an array, and only its entry at index 1 is read
                        // as the review; index 0 is skipped.
                        comments.add(new Comments(response.getJSONArray(i).getJSONObject(1)));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The response's last element comes first, e.g. reviews A, B, C open as C, B, A.
                Collections.reverse(comments);
                Intent intent = new Intent(UserProfileActivity.this, AllCommentsActivity.class);
                intent.putExtra("MESSAGE_FIELD", false);
                // This extra needs Comments to be Parcelable.
                intent.putParcelableArrayListExtra("MODELS", comments);
                startActivity(intent);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request is only logged: no screen opens and the user sees no message.
                Log.e("app_log", "UserProfileActivity: " + error.toString());
            }
        });
        // The request is sent only once it joins MyApp's shared queue.
        MyApp.addRequest(request);
    }

    /**
     * Needs only the id, so it does not depend on the profile having loaded.
     */
    public void onClickShowAdverts(View view) {
        Intent intent = new Intent(this, AdvertsHistoryActivity.class);
        intent.putExtra("MODE", AdvertsHistoryActivity.SHOW_PROFILE_USER_OBV);
        intent.putExtra("PROFILE_USER_ID", user_id);
        startActivity(intent);
    }

    /**
     * Hands over the loaded User, which is set because the buttons appear only after sendData.
     */
    public void onClickSendComment(View view) {
        Intent intent = new Intent(this, UserProfileSendCommentActivity.class);
        intent.putExtra("PROFILE_USER_MODEL", user);
        startActivity(intent);
    }

    /**
     * Gets the same model under the same key as the review screen.
     */
    public void onClickComplain(View view) {
        Intent intent = new Intent(this, UserComplainActivity.class);
        intent.putExtra("PROFILE_USER_MODEL", user);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves like Back and returns to whichever screen opened this one; other
        // items return false and are left unhandled here.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return false;
    }
}
