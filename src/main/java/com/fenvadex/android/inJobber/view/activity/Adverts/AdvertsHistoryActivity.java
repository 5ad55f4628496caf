/*
 * Shows one user's adverts as a list, loaded from the server with Volley and reloaded while the
 * screen is in front. onCreate reads the mode and user id from the intent, sets the title and
 * calls showUserAdverts. showUserAdverts sends action 19 or action 30 depending on the mode, and
 * both replies refill the shared adverts_models list. In mode 19 each entry holds only an id, so
 * findObvById asks for each advert separately and swaps it in when it arrives. A failed load shows
 * a banner that retries when tapped, and onResume/onPause start and stop an auto-refresh task
 * whose progress ticks reload the list.
 */
package com.fenvadex.android.inJobber.view.activity.Adverts;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.fenvadex.android.inJobber.R;
import com.fenvadex.android.inJobber.adapter.AdvertsItemAdapter;
import com.fenvadex.android.inJobber.controller.UserController;
import com.fenvadex.android.inJobber.library.viewpagerindicator.DividerSpaceLine;
import com.fenvadex.android.inJobber.models.Adverts;
import com.fenvadex.android.inJobber.utils.AutoRefreshAsyncTask;
import com.fenvadex.android.inJobber.utils.MyApp;
import com.fenvadex.android.inJobber.utils.MyRequest;
import com.fenvadex.android.inJobber.view.dialogs.ProgressDialogFragment;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdvertsHistoryActivity extends AppCompatActivity {
    /**
     * Values for the "MODE" extra. The request only checks for SHOW_USER_HISTORY_19 (action 19);
     * every other value, including SHOW_OBV_30 and SHOW_PROFILE_USER_OBV, uses action 30 and
     * differs only in the toolbar title.
     */
    public static int SHOW_USER_HISTORY_19 = 1;
    public static int SHOW_OBV_30 = 2;
    public static int SHOW_PROFILE_USER_OBV = 3;

    /**
     * Id of the user whose list is shown, kept so that the retry banner and the auto-refresh
     * reload the same user.
     */
    private int profile_user_id = 0;
    private int adverts_id = 0;

    private RecyclerView lv;
    /**
     * Shared by both response listeners and findObvById. It is cleared and refilled on every load,
     * so a late action 5 reply only lands if its id is still in the list.
     */
    private ArrayList<Adverts> adverts_models = new ArrayList<>();
    private int mode = 0;
    private AdvertsItemAdapter adapter;
    private ProgressDialogFragment fragment;
    private TextView txNoInternetConnection;
    private AutoRefreshAsyncTask autoRefreshAsyncTask;

    private static ArrayList<Integer> statusObv = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_category);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        lv = (RecyclerView) findViewById(R.id.select_category_recyclerview_tx);
        lv.addItemDecoration(new DividerSpaceLine(20));
        lv.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        lv.setHasFixedSize(true);

        Intent intent = getIntent();
        // A missing "MODE" extra falls back to the history view, and a missing "PROFILE_USER_ID"
        // falls back to the logged-in user's id.
        mode = intent.getIntExtra("MODE", SHOW_USER_HISTORY_19);
        int user_profile_id = intent.getIntExtra("PROFILE_USER_ID",
                UserController.getInstance().getUser().getId());
        profile_user_id = user_profile_id;

        if (mode == SHOW_USER_HISTORY_19) {
            getSupportActionBar().setTitle(getString(R.string.profile_history));
        } else if (mode == SHOW_OBV_30) {
            getSupportActionBar().setTitle(getString(R.string.title_my_obv));
        } else {
            getSupportActionBar().setTitle(getString(R.string.title_profile_obv));
        }

        showUserAdverts(user_profile_id);

        txNoInternetConnection = (TextView) findViewById(R.id.frame_info_no_internet_connection);
        // Re-parses the layout's own text as HTML so that markup in the string resource is
        // rendered.
        txNoInternetConnection.setText(Html.fromHtml(
                txNoInternetConnection.getText().toString()));
        txNoInternetConnection.setVisibility(View.GONE);

        MyApp.getInstance().onCreate(getApplicationContext());
    }

    private void showUserAdverts(@NonNull int user_id) {
        // Detaches the old adapter so stale rows are not shown while loading; each call also shows
        // a new progress dialog under the tag "PROGRESSBAR".
        lv.setAdapter(null);
        fragment = ProgressDialogFragment.newInstance();
        fragment.show(getSupportFragmentManager(), "PROGRESSBAR");

        JsonArrayRequest request;
        String url;

        if (mode == SHOW_USER_HISTORY_19) {
            url = new MyRequest()
                    .add("action", 19)
                    .add("user_id", user_id)
                    .build();

            request = new JsonArrayRequest(Request.Method.GET, url,
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {
                            fragment.dismissAllowingStateLoss();
                            adverts_models.clear();
                            try {
                                for (int i = 0; i < response.length(); i++) {
                                    // Each reply element is itself an array whose second entry
                                    // (index 1) is the object, e.g. [[a, {"item_id":7}]] gives id
                                    // 7.
                                    JSONObject jsonObject = response.getJSONArray(i)
                                            .getJSONObject(1);
                                    int item_id = jsonObject.getInt("item_id");
                                    // Placeholder that holds only the id; findObvById later
                                    // replaces it with the full advert.
                                    Adverts model = new Adverts(item_id);
                                    findObvById(item_id);
                                    adverts_models.add(model);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // Shows the entries in the reverse of server order, e.g. ids 1,2,3
                            // appear as 3,2,1. Positions change here, but findObvById matches by
                            // id, so the later swap still finds the right slot.
                            Collections.reverse(adverts_models);
                            // With no entries the adapter stays null from the start of the load,
                            // so the list is empty.
                            if (adverts_models.size() > 0) {
                                adapter = new AdvertsItemAdapter(AdvertsHistoryActivity.this,
                                        adverts_models, AdvertsItemAdapter.HIDE_REQUEST_BUTTON);

                                lv.setAdapter(adapter);
                            }
                        }
                    }, errorListener);
        } else {
            url = new MyRequest()
                    .add("action", 30)
                    .add("user_id", user_id)
                    .build();
            request = new JsonArrayRequest(Request.Method.GET, url,
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {
                            fragment.dismissAllowingStateLoss();
                            adverts_models.clear();
                            try {
                                for (int i = 0; i < response.length(); i++) {
                                    JSONObject jsonObject = response.getJSONArray(i)
                                            .getJSONObject(1);
                                    // In this mode the object already holds the full advert, so
                                    // there is no per-item fetch and no reversing.
                                    adverts_models.add(new Adverts(jsonObject));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            if (adverts_models.size() > 0) {

                                adapter = new AdvertsItemAdapter(AdvertsHistoryActivity.this,
                                        adverts_models, AdvertsItemAdapter.HIDE_REQUEST_BUTTON);

                                lv.setAdapter(adapter);
                            }

                        }
                    }, errorListener);
        }
        Log.d("app_log", url);
        MyApp.getRequestQueue().add(request);
    }

    /**
     * Shared by both modes. A tap on the banner reloads the same user's list.
     */
    Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            fragment.dismissAllowingStateLoss();
            // The banner stays visible until tapped. The tap reloads the list, then removes its
            // own listener and hides the banner, so a new error installs a fresh listener.
            txNoInternetConnection.setVisibility(View.VISIBLE);
            txNoInternetConnection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showUserAdverts(profile_user_id);
                    txNoInternetConnection.setOnClickListener(null);
                    txNoInternetConnection.setVisibility(View.GONE);
                }
            });
            out(error.toString());
        }
    };

    /**
     * Fetches the full advert (action 5) and swaps it into every slot with the same id. On an
     * error the slot keeps its placeholder until the next refresh asks again.
     */
    private void findObvById(int item_id) {
        String url = new MyRequest()
                .add("action", 5)
                .add("id", item_id)
                .build();

        JsonObjectRequest request = new JsonObjectRequest(url,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Adverts model = new Adverts(response);

                        // Every slot with a matching id is replaced, so an id listed twice gets
                        // the same model in both slots, and the adapter is refreshed once per
                        // match.
                        for (int i = 0; i < adverts_models.size(); i++) {
                            if (adverts_models.get(i).getId() == item_id) {
                                adverts_models.set(i, model);
                                adapter.setModels(adverts_models);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                out(error.toString());
            }
        });
        MyApp.addRequest(request);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts at most one task at a time. onPause clears the field, so each resume after a
        // pause creates a new task.
        if (autoRefreshAsyncTask == null) {
            autoRefreshAsyncTask = new AutoRefreshAsyncTask() {
                @Override
                protected void onProgressUpdate(Void... values) {
                    super.onProgressUpdate(values);
                    // Each progress tick reloads the list of the same user.
                    showUserAdverts(profile_user_id);
                }
            };
            autoRefreshAsyncTask.execute();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (autoRefreshAsyncTask != null) {
            // cancel(true) lets the running task be interrupted. The field is then cleared so that
            // onResume builds a new one.
            autoRefreshAsyncTask.cancel(true);
            autoRefreshAsyncTask = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar's up arrow is handled, by acting as Back; any other item returns false.
        boolean result = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
        }

        return result;
    }

    private void out(Object object) {
        Log.d("app_log", String.valueOf(object));
    }

    class Obv19 {
        int item_id = 0;
        int status = 0;
        Adverts adverts;
    }
}
