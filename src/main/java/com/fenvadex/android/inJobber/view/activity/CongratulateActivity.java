/*
 * Congratulation screen with a toolbar; its button handler openNextPage moves on to the main
 * screen.
 */
package com.fenvadex.android.inJobber.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.fenvadex.android.inJobber.R;

public class CongratulateActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cont);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    public void openNextPage(View v) {
        startActivity(new Intent(this, MainActivity.class));
        // Finishing here means Back from MainActivity does not return to this screen.
        finish();
    }
}
