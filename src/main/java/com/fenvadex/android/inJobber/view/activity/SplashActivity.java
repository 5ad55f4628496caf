/*
 * Picks the first screen from whether the UserController singleton reports a saved user, starts
 * it, and closes itself straight away, so it never sets a layout of its own.
 */
package com.fenvadex.android.inJobber.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.fenvadex.android.inJobber.controller.UserController;

/**
 * Launcher: a saved user goes to MainActivity, anyone else to Auth2Activity.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (UserController.getInstance().isUserSaved())
            startActivity(new Intent(this, MainActivity.class));
        else
            startActivity(new Intent(this, Auth2Activity.class));
        // Finishing removes this screen from the back stack, so Back on the next screen leaves the
        // app instead of landing here.
        finish();
    }
}
