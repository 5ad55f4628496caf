/*
 * Hosts the request inbox and outbox tabs and serves as their RequestInterface and permission
 * callback. Accepting an applicant from the inbox sends action 4 through the shared Volley queue,
 * and a successful answer reloads the inbox for the logged-in user. A call to a requester goes
 * through PermissionHelper. The adapter stores the number in PHONE_NUMBER, and onPermissionGranted
 * dials it once CALL_PHONE is granted. The order must hold: PHONE_NUMBER has to be set before the
 * permission result arrives.
 */
package com.fenvadex.android.inJobber.view.activity.Adverts;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.fenvadex.android.inJobber.R;
import com.fenvadex.android.inJobber.adapter.request.RequestSlidingTabLayoutAdapter;
import com.fenvadex.android.inJobber.controller.UserController;
import com.fenvadex.android.inJobber.utils.MyApp;
import com.fenvadex.android.inJobber.utils.MyRequest;
import com.fenvadex.android.inJobber.utils.RequestInterface;
import com.fenvadex.android.inJobber.view.fragments.RequestInBoxFragment;
import com.fastaccess.permission.base.PermissionHelper;
import com.fastaccess.permission.base.callback.OnPermissionCallback;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Requests: the inbox and outbox tabs. Accepting a requester goes to the server (action 4);
 * calling one happens here once CALL_PHONE is granted.
 */
public class MyRequestActivity extends AppCompatActivity implements RequestInterface, OnPermissionCallback {
    /**
     * The requester to call, set by RequestUserAdapter before it asks for CALL_PHONE.
     */
    public static String PHONE_NUMBER;
    private PermissionHelper permissionHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_request);
        // Fills the shared application state (context, image loader, request queue) before any
        // request of this screen is queued.
        MyApp.getInstance().onCreate(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        permissionHelper = PermissionHelper.getInstance(this);

        ViewPager viewPager = (ViewPager) findViewById(R.id.my_request_viewpager);
        // The adapter provides both tab fragments, and setupWithViewPager takes the tab titles
        // from it.
        viewPager.setAdapter(new RequestSlidingTabLayoutAdapter(getSupportFragmentManager(), this));
        TabLayout tabLayout = (TabLayout) findViewById(R.id.my_request_tabs);
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * The inbox fragment is a process-wide singleton whose adapter may still hold an earlier host,
     * so once attached here it rebuilds the adapter for this one on its next load.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof RequestInBoxFragment)
            ((RequestInBoxFragment) fragment).adapter = null;
    }

    /**
     * Accepts selected_user_id for the advert request_id and refuses notAcceptedUsers (action 4),
     * then reloads the inbox.
     */
    @Override
    public void ActionAccept(int position, int request_id, int selected_user_id, ArrayList<String> notAcceptedUsers) {
        // not_accepted is sent as a JSON array of the id strings, URL-encoded because MyRequest
        // writes values as given. For example, ["5","9"] becomes %5B%22569%22%5D with the quotes
        // and comma encoded as %22 and %2C, that is %5B%225%22%2C%229%22%5D.
        String url;
        try {
            url = new MyRequest()
                    .add("action", 4)
                    .add("item_id", request_id)
                    .add("user_id", selected_user_id)
                    .add("not_accepted", URLEncoder.encode(new JSONArray(notAcceptedUsers).toString(), "utf-8"))
                    .build();
        } catch (UnsupportedEncodingException e) {
            // On an encoding failure no request is sent.
            e.printStackTrace();
            return;
        }
        Log.d("app_log", url);
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The response body is not read; any successful answer triggers a reload of the
                // current user's inbox.
                RequestInBoxFragment.getInstance().showUserAdverts(UserController.getInstance().getUser().getId());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request only shows a long toast with the Volley error text. The inbox
                // is not reloaded.
                Toast.makeText(getApplicationContext(), "Ошибка" + error.toString(), Toast.LENGTH_LONG).show();
            }
        });
        MyApp.addRequest(request);
    }

    private void callToUser() {
        // ACTION_CALL dials at once without a confirmation screen, which is why it is started only
        // after CALL_PHONE is granted.
        startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + PHONE_NUMBER)));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // PermissionHelper turns the system result into the OnPermissionCallback calls below.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onPermissionGranted(@NonNull String[] permissionName) {
        // Dials only once, even if several permissions are granted together, and only when
        // CALL_PHONE is among them.
        for (int i = 0; i < permissionName.length; i++) {
            if (permissionName[i].equals(Manifest.permission.CALL_PHONE)) {
                callToUser();
                break;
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
    public void onPermissionNeedExplanation(@NonNull final String permissionName) {
        // The dialog's button asks again through the helper, and the answer returns through
        // onRequestPermissionsResult.
        new AlertDialog.Builder(this)
                .setTitle("Звонок")
                .setMessage("Необходимо разрешить телефонный звонки для приложение")
                .setPositiveButton("Запрос разрешение", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        permissionHelper.requestAfterExplanation(permissionName);
                    }
                }).show();
    }

    @Override
    public void onPermissionReallyDeclined(@NonNull String permissionName) {

    }

    @Override
    public void onNoPermissionNeeded() {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's Up arrow behaves like Back. Other menu items are not handled here.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return false;
    }
}
