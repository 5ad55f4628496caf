package com.fenvadex.android.inJobber.view.activity.GroupsAdverts;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.fenvadex.android.inJobber.R;
import com.fenvadex.android.inJobber.adapter.AdvertsGroupsItemAdapter;
import com.fenvadex.android.inJobber.controller.UserController;
import com.fenvadex.android.inJobber.library.viewpagerindicator.DividerSpaceLine;
import com.fenvadex.android.inJobber.models.Adverts;
import com.fenvadex.android.inJobber.models.AdvertsGroups;
import com.fenvadex.android.inJobber.utils.MyApp;
import com.fenvadex.android.inJobber.utils.MyRequest;
import com.fenvadex.android.inJobber.view.activity.CongratulateActivity;
import com.fenvadex.android.inJobber.view.dialogs.ProgressDialogFragment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * A group advert: one title over several items, each sent as a type-3 advert (action 10).
 */
public class AddGroupsAdvertsActivity extends AppCompatActivity {
    public static int REQUEST_EDIT_ADVERTS = 2;
    private static final int REQUEST_ADD_ADVERTS = 1;
    private static String utf8 = "utf-8";

    private EditText edTitle;
    private AdvertsGroupsItemAdapter adapter;
    private ArrayList<AdvertsGroups> models = new ArrayList<>();
    private ProgressDialogFragment dialogFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_groups_adverts);
        MyApp.getInstance().onCreate(this);
        MyApp.setCURRENCY(UserController.getInstance().getUser().getCountry());
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        edTitle = (EditText) findViewById(R.id.add_groups_adverts_title);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.add_groups_adverts_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerSpaceLine(20));
        adapter = new AdvertsGroupsItemAdapter(this, models);
        recyclerView.setAdapter(adapter);
    }

    public void onClickAddAdverts(View view) {
        startActivityForResult(new Intent(this, AdvertsAddActivity.class), REQUEST_ADD_ADVERTS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null) {
            AdvertsGroups model = data.getParcelableExtra("MODEL");
            if (requestCode == REQUEST_ADD_ADVERTS)
                adapter.addModel(model);
            else if (requestCode == REQUEST_EDIT_ADVERTS)
                adapter.setModel(data.getIntExtra("POSITION", 0), model);
        }
    }

    public void onClickSendAdvertsToServer(View view) {
        if (edTitle.length() < 3) {
            edTitle.setError("Слишком короткое предложение");
        } else if (models.size() == 0) {
            Toast.makeText(this, "Добавьте объявление", Toast.LENGTH_SHORT).show();
        } else {
            dialogFragment = ProgressDialogFragment.newInstance();
            dialogFragment.show(getSupportFragmentManager(), "PROGRESSBAR");
            findViewById(R.id.add_groups_adverts_btn_send).setEnabled(false);
            sendNextAdverts();
        }
    }

    /**
     * Sends the first item left; each one sent leaves the list, so a retry after an error sends
     * only the rest.
     */
    private void sendNextAdverts() {
        if (models.size() == 0) {
            dialogFragment.dismissAllowingStateLoss();
            startActivity(new Intent(this, CongratulateActivity.class));
            finish();
            return;
        }
        AdvertsGroups model = models.get(0);
        String url;
        try {
            ArrayList<String> img_maps = model.getImages();
            url = new MyRequest()
                    .add("action", "10")
                    .add("page_id", model.getPage_id())
                    .add("user_id", UserController.getInstance().getUser().getId())
                    .add("type", Adverts.GROUPS_ADVERTS)
                    .add("title", URLEncoder.encode(edTitle.getText().toString(), utf8))
                    .add("text", URLEncoder.encode(model.getDescription(), utf8))
                    .add("price", String.valueOf(model.getPrice()))
                    .add("city", UserController.getInstance().getUser().getCity())
                    .add("country", UserController.getInstance().getUser().getCountry())
                    .add("items_array", img_maps.size() > 0 ? URLEncoder.encode(img_maps.toString(), utf8) : "")
                    .add("lat", model.getLat())
                    .add("lng", model.getLng())
                    .add("location_name", URLEncoder.encode(model.getLocation_name(), utf8))
                    .build();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }
        Log.d("app_log", url);
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                models.remove(0);
                sendNextAdverts();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dialogFragment.dismissAllowingStateLoss();
                adapter.notifyDataSetChanged();
                findViewById(R.id.add_groups_adverts_btn_send).setEnabled(true);
                Toast.makeText(getApplicationContext(), "Ошибка" + error.toString(), Toast.LENGTH_LONG).show();
            }
        });
        MyApp.addRequest(request);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return false;
    }
}
