/*
 * Start screen for signing in that shows a paged slider of four images with a circle indicator and
 * opens the registration or login screen. The slider adapter gets the drawable ids from
 * getDataImageList, and the indicator is bound to the same ViewPager. A touch on the root layout
 * sets the keyboard mode to hidden. The activity also acts as a Google API connection-failure
 * listener, and handleSignInResult logs the account fields after a successful Google sign-in.
 */
package com.fenvadex.android.inJobber.view.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.fenvadex.android.inJobber.R;
import com.fenvadex.android.inJobber.adapter.ImageSliderPager;
import com.fenvadex.android.inJobber.library.viewpagerindicator.CirclePageIndicator;
import com.fenvadex.android.inJobber.view.activity.User.UserAuthorizationActivity;
import com.fenvadex.android.inJobber.view.activity.User.UserRegistrateActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

public class Auth2Activity extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener {

    private ImageSliderPager imageAdapter;
    private ViewPager viewPagerImages;
    private RelativeLayout relMain;

    private GoogleApiClient mGoogleApiClient;
    private static final int RC_SIGN_IN = 345;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auth_2_activity);
        imageAdapter = new ImageSliderPager(getSupportFragmentManager(), getDataImageList());
        viewPagerImages = (ViewPager) findViewById(R.id.auth_2_viewpager);
        viewPagerImages.setAdapter(imageAdapter);
        relMain = (RelativeLayout) findViewById(R.id.rel1);
        // Слушатель нажатии на экран для скрытия клавиатуры
        relMain.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    return true;
                }
                return false;
            }
        });
        // The indicator is bound after the pager has its adapter so it can read the page count;
        // the current page is filled blue, and the other pages use the same gray for stroke and
        // fill.
        CirclePageIndicator pageIndicator = (CirclePageIndicator) findViewById(R.id.auth_2_indicator);
        pageIndicator.setViewPager(viewPagerImages);
        pageIndicator.setFillColor(Color.parseColor("#10609b"));
        pageIndicator.setStrokeColor(Color.parseColor("#D7D7D7"));
        pageIndicator.setPageColor(Color.parseColor("#D7D7D7"));

    }

    /**
     * Takes a View, which is the signature a layout onClick attribute requires; it opens
     * registration and keeps this screen in the back stack.
     */
    public void onClickOpenRegistratePage(View view) {
        startActivity(new Intent(this, UserRegistrateActivity.class));
    }

    public void OnClickAuthorizationPage(View viewRoot) {
        startActivity(new Intent(this, UserAuthorizationActivity.class));
    }


    /**
     * Pages appear in this order, so slide4 is the first page shown.
     */
    public int[] getDataImageList() {
        return new int[]{
                R.drawable.slide4,
                R.drawable.slide3,
                R.drawable.slide2,
                R.drawable.slide1
        };
    }

    /**
     * Connection failures are ignored.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * On success, logs the display name, email and id. Log.d throws NullPointerException for a
     * null message, so a missing field stops the remaining logs and is caught here.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        Log.d("app_log", "handleSignInResult:" + result.isSuccess());
        if (result.isSuccess()) {
            // Signed in successfully
            GoogleSignInAccount acct = result.getSignInAccount();
            assert acct != null;
            try {
                Log.d("app_log", acct.getDisplayName());
                Log.d("app_log", acct.getEmail());
                Log.d("app_log", acct.getId());
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

}
