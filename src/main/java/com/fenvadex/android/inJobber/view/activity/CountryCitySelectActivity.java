/*
 * Lets the user pick a location in three steps (country, then region, then city) by starting a new
 * instance of itself for each step with startActivityForResult. initIntent reads the MODE extra
 * and the ids and names carried so far, then calls getCountry, getRegion or getCity. Each of these
 * sends a Volley GET, fills maps_ and maps_lv from the JSON reply and sets a new
 * CityCountryAdapter on the list. A tap on an item either starts the next step or, in city mode,
 * returns every collected id and name as the result. Each parent in the chain passes a RESULT_OK
 * result up unchanged and finishes, so the whole chain closes back to the first caller.
 */
package com.fenvadex.android.inJobber.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.fenvadex.android.inJobber.R;
import com.fenvadex.android.inJobber.adapter.CityCountryAdapter;
import com.fenvadex.android.inJobber.utils.MyApp;
import com.fenvadex.android.inJobber.utils.MyRequest;
import com.fenvadex.android.inJobber.view.dialogs.ProgressDialogFragment;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CountryCitySelectActivity extends AppCompatActivity implements SearchView.OnQueryTextListener, View.OnClickListener {

    public static final int MODE_COUNTRY = 1;
    public static final int MODE_CITY = 2;
    public static final int MODE_REGION = 3;

    private ListView lv;
    /**
     * Maps each shown title to its server id, so a tap can be turned back into an id. A repeated
     * title overwrites the earlier id. The map is never cleared, so each reload adds to the
     * entries already there.
     */
    private HashMap<String, Integer> maps_ = new HashMap<>();
    /**
     * Titles in reply order, handed to the adapter. A slot stays null when its reply entry fails
     * to parse.
     */
    private String[] maps_lv;
    private CityCountryAdapter adapter;
    private RelativeLayout coordinateLayout;
    private TextView txNoInternetConnection;

    private int country_id = 0;
    private int region_id = 0;
    private String country_name;
    private String region_name = "";

    /**
     * Stays 0 until initIntent reads the MODE extra. If that extra is missing, MODE_COUNTRY is
     * used.
     */
    private int mode = 0;
    private ProgressDialogFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country_city_select);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        txNoInternetConnection = (TextView) findViewById(R.id.frame_info_no_internet_connection);
        txNoInternetConnection.setText(Html.fromHtml(getString(R.string.no_internet_connection)));
        txNoInternetConnection.setVisibility(View.GONE);
        txNoInternetConnection.setOnClickListener(this);

        lv = (ListView) findViewById(R.id.country_city_select_lv);
        fragment = ProgressDialogFragment.newInstance();
        // The progress dialog is shown before any request starts and is closed by dismissDialog
        // when the first reply or error arrives.
        fragment.show(getSupportFragmentManager(), "PROGRESSBAR");

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The id is found by looking up the tapped item in maps_, not by its position, so
                // a tap still maps to the right id after the search filter has reordered or
                // shortened the list.
                int selected_id = maps_.get(adapter.getItem(position));
                switch (mode) {
                    case MODE_COUNTRY:
                        // Starts a region-mode instance for the chosen country. Its result comes
                        // back through onActivityResult.
                        Intent intent = new Intent(CountryCitySelectActivity.this, CountryCitySelectActivity.class);
                        intent.putExtra("COUNTRY_ID", selected_id);
                        intent.putExtra("COUNTRY_NAME", adapter.getItem(position));
                        intent.putExtra("MODE", MODE_REGION);
                        startActivityForResult(intent, 0);
                        break;
                    case MODE_REGION:
                        // Passes on the country this instance received and adds the chosen region,
                        // so the city step knows both.
                        intent = new Intent(CountryCitySelectActivity.this, CountryCitySelectActivity.class);
                        intent.putExtra("COUNTRY_ID", country_id);
                        intent.putExtra("COUNTRY_NAME", country_name);
                        intent.putExtra("REGION_ID", selected_id);
                        intent.putExtra("REGION_NAME", adapter.getItem(position));
                        intent.putExtra("MODE", MODE_CITY);
                        startActivityForResult(intent, 0);
                        break;
                    case MODE_CITY:
                        // Last step: the result carries the city together with the region and
                        // country that were passed down the chain, and this instance finishes.
                        intent = new Intent();
                        intent.putExtra("CITY", selected_id);
                        intent.putExtra("CITY_NAME", adapter.getItem(position));
                        intent.putExtra("MODE", MODE_CITY);
                        intent.putExtra("REGION_ID", region_id);
                        intent.putExtra("REGION_NAME", region_name);
                        intent.putExtra("COUNTRY_ID", country_id);
                        intent.putExtra("COUNTRY_NAME", country_name);
                        setResult(RESULT_OK, intent);
                        setResult(RESULT_OK, intent);
                        finish();
                        break;
                }
            }
        });

        coordinateLayout = (RelativeLayout) findViewById(R.id.country_city_select_relativeLayout);
        // The load for the current mode starts here. onResume then starts the same load again
        // right after onCreate.
        initIntent();
    }

    /**
     * Loads the regions of one country (action 41, id = country id) and shows them in the list.
     */
    private void getRegion(final int country_id) {

        String url = new MyRequest()
                .add("action", 41)
                .add("id", country_id)
                .build();

        JsonArrayRequest jsArrRequest = new JsonArrayRequest(Request.Method.GET,
                url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {

                maps_lv = new String[response.length()];
                dismissDialog();
                for (int i = 0; i < response.length(); i++) {
                    JSONObject jsonObject;
                    try {
                        // Each reply element is expected to be an array whose entry at index 1 is
                        // an object with "title" and "id". For example, [[x,
                        // {"title":"A","id":5}]] gives maps_lv = ["A"] and maps_ {A=5}. An entry
                        // that does not parse is logged and skipped.
                        jsonObject = response.getJSONArray(i).getJSONObject(1);
                        String title = jsonObject.getString("title");
                        int id = jsonObject.getInt("id");
                        maps_.put(title, id);
                        maps_lv[i] = title;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                adapter = new CityCountryAdapter(CountryCitySelectActivity.this, maps_lv);
                lv.setAdapter(adapter);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                dismissDialog();
                // A tap on the banner loads the regions again.
                txNoInternetConnection.setVisibility(View.VISIBLE);
            }
        });
        MyApp.getRequestQueue().add(jsArrRequest);
    }

    /**
     * Sets fragment to null after a successful dismissal, so later replies, such as the second
     * load started by onResume, skip this step. Exceptions are swallowed, for example when
     * dismissing after the state has been saved. If dismissal throws, fragment stays set and the
     * next call tries again.
     */
    private void dismissDialog() {
        if (fragment != null) {
            try {
                fragment.dismiss();
                fragment.dismissAllowingStateLoss();
                fragment = null;
            } catch (IllegalStateException | NullPointerException e) {

            }
        }
    }

    /**
     * Loads the cities of one region (action 3, id = region id). It parses the reply the same way
     * as getRegion.
     */
    private void getCity(int region_id) {

        String url = new MyRequest()
                .add("action", 3)
                .add("id", region_id)
                .build();

        JsonArrayRequest jsArrRequest = new JsonArrayRequest(Request.Method.GET,
                url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {

                maps_lv = new String[response.length()];
                dismissDialog();
                for (int i = 0; i < response.length(); i++) {
                    JSONObject jsonObject;
                    try {
                        jsonObject = response.getJSONArray(i).getJSONObject(1);
                        String title = jsonObject.getString("title");
                        int id = jsonObject.getInt("id");
                        maps_.put(title, id);
                        maps_lv[i] = title;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Unlike the country and region lists, this adapter receives 1 as a third
                // argument.
                adapter = new CityCountryAdapter(
                        CountryCitySelectActivity.this,
                        maps_lv, 1);
                lv.setAdapter(adapter);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                dismissDialog();
                txNoInternetConnection.setVisibility(View.VISIBLE);
            }
        });
        MyApp.getRequestQueue().add(jsArrRequest);
    }


    /**
     * Loads the full country list (action 2, no id).
     */
    private void getCountry() {
        String url = new MyRequest()
                .add("action", 2)
                .build();

        JsonArrayRequest jr = new JsonArrayRequest(Request.Method.GET, url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        dismissDialog();
                        // An empty reply is treated like a failed request: the retry banner is
                        // shown and the list keeps whatever adapter it had.
                        if (response.length() == 0) {
                            // Nothing to list: a tap on the banner asks again.
                            txNoInternetConnection.setVisibility(View.VISIBLE);
                        } else {
                            maps_lv = new String[response.length()];
                            for (int i = 0; i < response.length(); i++) {
                                JSONObject jsonObject;
                                try {
                                    jsonObject = response.getJSONArray(i).getJSONObject(1);
                                    String title = jsonObject.getString("title");
                                    int id = jsonObject.getInt("id");
                                    maps_.put(title, id);
                                    maps_lv[i] = title;
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                            if (maps_lv != null && maps_lv.length != 0){
                                adapter = new CityCountryAdapter(CountryCitySelectActivity.this, maps_lv);
                            }
                            lv.setAdapter(adapter);
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                dismissDialog();
                txNoInternetConnection.setVisibility(View.VISIBLE);
            }
        });

        MyApp.getRequestQueue().add(jr);
    }

    /**
     * Reloads the list for the current mode every time the activity returns to the foreground. The
     * ids are checked against 0, their field default, so no request is sent before initIntent has
     * set them.
     */
    @Override
    protected void onResume() {
        super.onResume();
        switch (mode) {
            case MODE_COUNTRY:
                getCountry();
                break;
            case MODE_CITY:
                if (region_id != 0)
                    getCity(region_id);
                break;
            case MODE_REGION:
                if (country_id != 0)
                    getRegion(country_id);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A child instance finished with a selection, so this instance passes the child's Intent
        // up unchanged and finishes too. If the user backs out of a child, this instance stays
        // open on its own list.
        if (resultCode == RESULT_OK && data != null) {
            int city_id = data.getIntExtra("CITY", 0);
            String city_name = data.getStringExtra("CITY_NAME");
            int country_id = data.getIntExtra("COUNTRY_ID", 0);
            String country_name = data.getStringExtra("COUNTRY_NAME");
            setResult(RESULT_OK, data);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate menu to add items to action bar if it is present.
        getMenuInflater().inflate(R.menu.search, menu);

        MenuItem menuItemSearch = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menuItemSearch);
        // Each change to the search text is sent to onQueryTextChange.
        searchView.setOnQueryTextListener(this);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow behaves like Back. All other items return false and are left to default
        // handling.
        boolean isSelected = false;
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            isSelected = true;
        }
        return isSelected;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // adapter is null until the first list arrives, so text typed before then does not filter
        // anything.
        if (adapter != null) {
            adapter.getFilter().filter(newText);
        }
        return false;
    }

    /**
     * A tap on the no-connection banner repeats the whole load for the current mode by calling
     * initIntent again, then hides the banner.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.frame_info_no_internet_connection:
                initIntent();
                txNoInternetConnection.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Reads the mode and the carried ids and names from the starting Intent, starts the matching
     * load and sets the toolbar title. If an id extra is missing, it defaults to 2.
     */
    private void initIntent() {
        Intent intent = getIntent();
        mode = intent.getIntExtra("MODE", MODE_COUNTRY);
        switch (mode) {
            case MODE_COUNTRY:
                getCountry();
                break;
            case MODE_CITY:
                if (intent.getExtras() != null) {
                    country_id = intent.getIntExtra("COUNTRY_ID", 2);
                    country_name = intent.getStringExtra("COUNTRY_NAME");
                    region_id = intent.getIntExtra("REGION_ID", 2);
                    region_name = intent.getStringExtra("REGION_NAME");
                    getCity(region_id);
                    // In city mode the title is built from the region name. In region mode it is
                    // built from the country name.
                    if (getSupportActionBar() != null)
                        getSupportActionBar().setTitle(
                                String.format(
                                        getString(R.string.title_activity__region_select),
                                        region_name));
                }
                break;
            case MODE_REGION:
                if (intent.getExtras() != null) {
                    country_id = intent.getIntExtra("COUNTRY_ID", 2);
                    country_name = intent.getStringExtra("COUNTRY_NAME");
                    getRegion(country_id);
                    if (getSupportActionBar() != null)
                        getSupportActionBar().setTitle(String.format(getString(R.string.title_activity__city_select), country_name));
                }
                break;
        }
    }
}
