/*
 * Runs the settings screen, where two checkboxes mirror boolean flags kept in the private "APP"
 * shared preferences and the other click handlers open further screens or a dialog. onCreate loads
 * both flags into the checkboxes and looks up the views that the flag handlers later toggle. Each
 * flag click toggles its checkbox and then writes the new checked state under the same key, so the
 * screen and the stored value stay in step.
 */
package com.fenvadex.android.inJobber.view.activity.Settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fenvadex.android.inJobber.R;
import com.fenvadex.android.inJobber.utils.MyApp;
import com.fenvadex.android.inJobber.view.activity.UserLicenseActivity;
import com.fenvadex.android.inJobber.view.dialogs.SettingEditPasswordDialog;

public class SettingsActivity extends AppCompatActivity {

    private TextView txSettingAppVersion;
    private CheckBox geolocationCheckBox, notificationCheckBox;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApp.getInstance().onCreate(this);
        setContentView(R.layout.activity_setttings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        geolocationCheckBox = (CheckBox) findViewById(R.id.settings_btn_gelocation_checkbox);
        notificationCheckBox = (CheckBox) findViewById(R.id.settings_btn_notification_checkbox);
        // Both flags default to true when their key has never been written, so a fresh install
        // shows both boxes checked.
        geolocationCheckBox.setChecked(getSharedPreferences("APP", MODE_PRIVATE).getBoolean("GEOLOCATION", true));
        notificationCheckBox.setChecked(getSharedPreferences("APP", MODE_PRIVATE).getBoolean("NOTIFICATION", true));

        // The version label is filled from fixed literals passed to the format string, not read
        // from the installed package.
        String versionName = String.format( getString(R.string.settings_label_app_version), "2.1", 60);
        txSettingAppVersion = (TextView)findViewById(R.id.settings_tx_version);
        txSettingAppVersion.setText(versionName);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = false;
        // Only the toolbar's up arrow is handled here, and it acts like the back key; any other
        // item returns false.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            res = true;
        }
        return res;
    }


    public void OnClickOpenLicense(View view) {
        startActivity(new Intent(getApplicationContext(), UserLicenseActivity.class));
    }

    public void OnClickGelocation(View view) {
        geolocationCheckBox.toggle();
        // The value is saved after the toggle, so the new state is what gets stored: a stored true
        // shows as checked, one click unchecks it and writes false. apply() writes in the
        // background.
        getSharedPreferences("APP", MODE_PRIVATE).edit().putBoolean("GEOLOCATION", geolocationCheckBox.isChecked()).apply();
    }

    public void OnClickNotification(View view) {
        notificationCheckBox.toggle();
        getSharedPreferences("APP", MODE_PRIVATE).edit().putBoolean("NOTIFICATION", notificationCheckBox.isChecked()).apply();
    }

    public void OnClickChangePassword(View view) {
        SettingEditPasswordDialog.getInstance().show(getSupportFragmentManager(), "edit_password");
    }

    public void OnClickOpenTechSupport(View view) {
        startActivity(new Intent(this,TechSupportActivity.class));
    }
}
