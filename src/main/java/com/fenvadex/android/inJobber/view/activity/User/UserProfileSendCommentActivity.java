/*
 * Shows the profile of a user passed in as a parceled User and lets the signed-in user post a text
 * review of them. onCreate fills the name, email, phone, rating and avatar views, then calls
 * checkUserRating, which asks the server in the background whether a review by this author already
 * exists. The reply sets the shared status field, which OnClickSendUserComment reads before it
 * sends anything. The send reads status as it is at click time, so a click before the check
 * replies still goes through. A successful send returns RESULT_OK and closes the screen.
 */
package com.fenvadex.android.inJobber.view.activity.User;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.fenvadex.android.inJobber.R;
import com.fenvadex.android.inJobber.controller.UserController;
import com.fenvadex.android.inJobber.models.User;
import com.fenvadex.android.inJobber.utils.MyApp;
import com.fenvadex.android.inJobber.utils.MyRequest;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;

public class UserProfileSendCommentActivity extends AppCompatActivity {

    /**
     * status holds one of these two values: WORKING lets a review be sent, NOT_WORKING means the
     * server reported an existing review.
     */
    private static int WORKING = 0;
    private static int NOT_WORKING = 1;


    private TextView profile_full_name,
            profile_email,
            profile_telephone,
            UserRatingLabel;

    private ImageView profile_imageView;
    private User userProfile;
    private EditText edTextField;
    private int status = WORKING;
    private RatingBar UserRatingBar;

    /**
     * Shared by both requests and overwritten each time a URL is built, so it only ever holds the
     * most recent request URL.
     */
    String _temp_url = "";



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile_send_comment);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        profile_full_name = (TextView) findViewById(R.id.profile_full_name);
        profile_email = (TextView) findViewById(R.id.profile_email);
        profile_imageView = (ImageView) findViewById(R.id.profile_imageView);
        profile_telephone = (TextView) findViewById(R.id.profile_telephone);
        edTextField = (EditText) findViewById(R.id.user_profile_ed_text);
        UserRatingBar = (RatingBar) findViewById(R.id.user_profile_ratingbar);
        UserRatingLabel = (TextView) findViewById(R.id.user_profile_rating_label);
        // Disabled so the bar only shows the profile's rating and the viewer cannot change it.
        UserRatingBar.setEnabled(false);

        Intent intent = getIntent();

        userProfile = intent.getExtras().getParcelable("PROFILE_USER_MODEL");

        // The activity needs a User under PROFILE_USER_MODEL; a missing model stops it here
        // instead of failing later on the first getter.
        if ((userProfile = intent.getExtras().getParcelable("PROFILE_USER_MODEL")) == null)
            throw new NullPointerException("USER_PROFILE_NOT_FOUND");

        profile_full_name.setText(userProfile.getName());
        profile_email.setText(userProfile.getEmail());
        profile_telephone.setText(userProfile.getPhone());
        UserRatingLabel.setText(userProfile.getRatingStringValue());
        UserRatingBar.setRating(userProfile.getRatingValue());

        // Falls back to the default circle drawable both when loading completes with no bitmap and
        // when loading fails, so the view never stays empty.
        ImageLoader.getInstance().displayImage(userProfile.getAvatar(), profile_imageView, MyApp.roundedImageOptions,
                new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);
                        if (loadedImage == null)
                            ((ImageView) view).setImageResource(R.drawable.ic_male_fill_circle);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        super.onLoadingFailed(imageUri, view, failReason);
                        ((ImageView) view).setImageResource(R.drawable.ic_male_fill_circle);
                    }
                });

        // Runs the duplicate-review check at once, so its reply can arrive before the user
        // finishes typing.
        checkUserRating(userProfile.getId());
    }


    /**
     * The profile id goes in as both id and user_id, and the signed-in user's id as author_id, so
     * the count is per author and profile pair.
     */
    private void checkUserRating(int profile_user_id){

        _temp_url = new MyRequest().add("action", "39")
                .add("id", profile_user_id)
                .add("author_id", UserController.getInstance().getUser().getId())
                .add("user_id", profile_user_id)

               .build();


        StringRequest ratingRequest = new StringRequest(
                Request.Method.GET,
                _temp_url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                       try {
                           // The reply is the number of reviews this user already left on the profile
                           JSONArray arr = new JSONArray("["+response+"]");
                           // Wrapping the bare reply in brackets lets it parse as a one-element
                           // array: a reply of 2 becomes [2] and blocks sending, while 0 leaves
                           // status as WORKING. A non-numeric reply throws, is only logged, and
                           // leaves status unchanged.
                           if (arr.getInt(0) > 0) status = NOT_WORKING;
                       } catch (JSONException e) {
                           e.printStackTrace();
                       }


                    }
                },
                new Response.ErrorListener() {
                    // A failed check changes nothing, so status stays WORKING and sending remains
                    // allowed.
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });

        MyApp.getRequestQueue().add(ratingRequest);
    }

    /**
     * Only the toolbar's up arrow is handled, as a back press; any other item returns false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
        }
        return result;
    }

    public void OnClickSendUserComment(View view) {



       // Blocks a second review once the server has reported one, showing a toast without any
       // request.
       if (status == NOT_WORKING) {
           Toast.makeText(getApplicationContext(), "Вы уже добавили отзыв", Toast.LENGTH_SHORT).show();
           return;
       }


        if (userProfile != null) {
            // Counts characters of the raw text: four characters are rejected with a toast, five
            // are sent.
            if (edTextField.getText().length() < 5) {
                Toast.makeText(UserProfileSendCommentActivity.this, "Минимум 5 символов", Toast.LENGTH_SHORT).show();
            } else {

                try {
                    // The text travels in the URL query of a GET, so it must be percent-encoded to
                    // keep spaces, ampersands and non-Latin letters from breaking the URL.
                    String UserText = URLEncoder.encode(edTextField.getText().toString(), "utf-8");
                    _temp_url = new MyRequest().add("action", 26)
                            .add("id", userProfile.getId())
                            .add("user_id", userProfile.getId())
                            .add("author_id", UserController.getInstance().getUser().getId())
                            .add("text", UserText)
                            .build();

                    Log.d("app_log", _temp_url);

                    StringRequest commentRequest = new StringRequest(
                            Request.Method.GET,
                            _temp_url,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    Toast.makeText(UserProfileSendCommentActivity.this, "Спасибо, за отзыв!", Toast.LENGTH_SHORT).show();
                                    // Setting the result before finish lets the caller tell that a
                                    // review was posted.
                                    setResult(RESULT_OK);
                                    finish();
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // On failure the screen stays open with the text kept, so the
                                    // user can press send again.
                                    Toast.makeText(UserProfileSendCommentActivity.this, "Что-то пошло не так, попробуйте, по позже...", Toast.LENGTH_SHORT).show();
                                }
                            });

                    // The screen closes with the reply, so the result reaches the caller
                    MyApp.getRequestQueue().add(commentRequest);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    // Java guarantees UTF-8 support, so this branch is not expected to run; if it
                    // does, the screen closes without setting a result.
                    finish();
                }
            }

        }
    }
}
