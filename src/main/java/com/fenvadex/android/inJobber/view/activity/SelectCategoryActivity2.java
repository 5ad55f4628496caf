/*
 * Shows a list of categories in a RecyclerView and hands the picked category back to the caller.
 * The list comes either from the launching intent or, if the intent has no extras, from a network
 * request whose response is split into a full list and a filtered list. A child screen started
 * with REQUEST_SELECTED_CATEGORY reports the pick in onActivityResult. That result is returned
 * with the name looked up in the full list, and then this screen finishes. A failed load shows a
 * no-connection banner, and tapping it runs the load again.
 */
package com.fenvadex.android.inJobber.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.fenvadex.android.inJobber.R;
import com.fenvadex.android.inJobber.adapter.SelectedCategoryItemAdapter;
import com.fenvadex.android.inJobber.library.viewpagerindicator.DividerSpaceLine;
import com.fenvadex.android.inJobber.models.Groups;
import com.fenvadex.android.inJobber.utils.MyApp;
import com.fenvadex.android.inJobber.utils.MyRequest;
import com.fenvadex.android.inJobber.view.dialogs.ProgressDialogFragment;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectCategoryActivity2 extends AppCompatActivity implements View.OnClickListener{
    private RecyclerView recyclerViewGroups;
    private TextView txNoInternetConnection;
    /**
     * Request code that onActivityResult matches; the same number is passed on as the result code
     * in setResult.
     */
    public static int REQUEST_SELECTED_CATEGORY = 1;
    public static String REQUEST_MODEL_ID = "ID";
    public static String REQUEST_NAME = "NAME";
    public static String REQUEST_ORIG_NAME = "ORIG_NAME";
    private Groups parent_model;
    /**
     * Groups shown in the list: either the copied intent models or only the loaded groups whose
     * parent_id is 4.
     */
    ArrayList<Groups> maps_groups_array = new ArrayList<>();
    /**
     * Every group from the network response, unfiltered; findRealName searches only this list, so
     * it stays empty when the screen was opened with extras.
     */
    ArrayList<Groups> maps_groups_array_orig = new ArrayList<>();
    /**
     * Holds one title per parent_id; the first title seen for a parent wins and later duplicates
     * are ignored.
     */
    HashMap <Integer,String> maps_group = new HashMap<>();
    private JSONObject _temp_jsonObject;
    private ProgressDialogFragment fragment;
    private String _temp_url = "";
    /**
     * Field-level loop counter shared by the response callback's loop.
     */
    private int i = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_category);

        Toolbar toolbar =(Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Intent intent = getIntent();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");
        recyclerViewGroups = (RecyclerView) findViewById(R.id.select_category_recyclerview_tx);
        recyclerViewGroups.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewGroups.addItemDecoration(new DividerSpaceLine(getResources(),0));
        recyclerViewGroups.setHasFixedSize(true);
        txNoInternetConnection = (TextView) findViewById(R.id.frame_info_no_internet_connection);
        txNoInternetConnection.setText(Html.fromHtml(getString(R.string.no_internet_connection)));
        txNoInternetConnection.setOnClickListener(this);
        // The banner starts hidden and is shown only by the request's error listener.
        txNoInternetConnection.setVisibility(View.GONE);
        /** IF INTENT NOT EMPTY - show content*/
        if(intent.getExtras() != null){
            // When extras exist, both MODELS and MAIN_CATEGORY must be present; a missing MODELS
            // list makes the size() call below throw, and a missing parent throws at getName().
            maps_groups_array = (ArrayList<Groups>) intent.getExtras().getSerializable("MODELS");
            parent_model = (Groups) intent.getExtras().getSerializable("MAIN_CATEGORY");
            ArrayList<Groups> maps_cache = new ArrayList<>();
            // Copies the elements into a fresh ArrayList that the adapter then holds in place of
            // the deserialized list object.
            for (int i = 0; i < maps_groups_array.size(); i++) {
                maps_cache.add(maps_groups_array.get(i));
            }
            maps_groups_array = maps_cache;
            getSupportActionBar().setTitle(parent_model.getName());
            /**Initialize recyclerview and attach data*/
            SelectedCategoryItemAdapter adapter = new SelectedCategoryItemAdapter(this, maps_groups_array);
            recyclerViewGroups.setAdapter(adapter);
        }
        else{
              toolbar.setTitle("Выберите категорию");
              // With no extras the list is always loaded for menu id 4.
              getListsOpinionsById(4);
          }
    }

    /** Loads the group list (action 6) for the given menu id and shows the groups whose parent is 4 */
    private void getListsOpinionsById(int menu_id) {
        // After a rotation the dialog of the earlier load comes back under its tag; this load closes it.
        this.fragment = (ProgressDialogFragment) getSupportFragmentManager().findFragmentByTag("PROGRESSBAR");
        if (fragment == null) this.fragment = ProgressDialogFragment.newInstance();
        fragment.show(getSupportFragmentManager(), "PROGRESSBAR");
        // Builds a GET URL with action 6 and the given id; the response must be a JSON array.
        _temp_url =  new MyRequest().add("action", 6).add("id", menu_id).build();
        JsonArrayRequest j1 = new JsonArrayRequest(Request.Method.GET, _temp_url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        fragment.dismissAllowingStateLoss();
                        for (i=0; i<response.length(); ++i) {
                            try {
                                // Each element of the response is itself an array whose second
                                // entry (index 1) holds the id, parent_id and title; an element
                                // without them throws JSONException, gets logged and is skipped.
                                _temp_jsonObject = response.getJSONArray(i).getJSONObject(1);
                                int id = _temp_jsonObject.getInt("id");
                                int parent_id = _temp_jsonObject.getInt("parent_id");
                                String text = _temp_jsonObject.getString("title");
                                if (!maps_group.containsKey(parent_id)) {
                                    maps_group.put(parent_id, text);
                                }
                                maps_groups_array_orig.add(new Groups(id, parent_id, text));
                                // The filter uses a fixed 4, not menu_id. For example, entries
                                // with parent_id 4 and 7 both go into the full list, but only the
                                // one with parent 4 is shown.
                                if(parent_id == 4) maps_groups_array.add(new Groups(id, parent_id, text));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Unlike the intent path, the adapter here also gets the full list.
                        SelectedCategoryItemAdapter adapter = new SelectedCategoryItemAdapter(SelectCategoryActivity2.this, maps_groups_array, maps_groups_array_orig);
                        recyclerViewGroups.setAdapter(adapter);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        fragment.dismissAllowingStateLoss();
                        // The banner stays visible until it is tapped, which hides it and retries.
                        txNoInternetConnection.setVisibility(View.VISIBLE);
                    }});
        MyApp.getRequestQueue().add(j1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        /**Когда приходит результат возвращаем обратно*/
        if (requestCode == REQUEST_SELECTED_CATEGORY && data != null) {
            Intent intent = new Intent();
            // A missing ID extra comes through as 0.
            intent.putExtra(REQUEST_MODEL_ID, data.getIntExtra(REQUEST_MODEL_ID, 0));
            // The name is looked up by ID in the full list. For example, ID 12 with Groups(12, 4,
            // "X") loaded gives "X"; an ID that is not found gives null.
            intent.putExtra(REQUEST_NAME, findRealName(data.getIntExtra(REQUEST_MODEL_ID, 0)));
            // ORIG_NAME is passed through unchanged from the child's result.
            intent.putExtra(REQUEST_ORIG_NAME, data.getStringExtra(REQUEST_ORIG_NAME));
            setResult(requestCode, intent);
            finish();
        }
    }

    /**
     * Linear scan of maps_groups_array_orig that returns the name of the first group with a
     * matching id, or null.
     */
    private String findRealName (int MODEL_ID){
        for (int i = 0; i < maps_groups_array_orig.size(); i++) {
            if(MODEL_ID == maps_groups_array_orig.get(i).getId()){
                return maps_groups_array_orig.get(i).getName();
            }
        }
        return null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // The toolbar's up arrow closes the screen without setting a result.
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Public View-argument method that hides the banner and reloads menu 4, doing the same as the
     * banner's onClick below.
     */
    public void onClickReturnInternet(View view) {
        txNoInternetConnection.setVisibility(View.GONE);
        getListsOpinionsById(4);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // Only the no-connection banner is handled here; clicks from any other view do
            // nothing.
            case R.id.frame_info_no_internet_connection:
                txNoInternetConnection.setVisibility(View.GONE);
                getListsOpinionsById(4);
                break;
        }
    }
}
