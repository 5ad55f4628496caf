/*
 * Shows a list of groups to pick from, in one of two modes chosen by the starting intent. With
 * extras, it shows the serialized "MODELS" list under the "MAIN_CATEGORY" group's name, led by a
 * "Все" row that copies that group's id and parent_id. Without extras, getListsOpinionsById
 * fetches the groups for id 4 and shows the top-level ones after a "Все" row. It also keeps every
 * fetched row in maps_groups_array_orig for name lookups. When a child activity returns under
 * REQUEST_SELECTED_CATEGORY, onActivityResult passes its id and names on to this activity's caller
 * and finishes.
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

public class SelectCategoryActivity extends AppCompatActivity implements View.OnClickListener{
  /**
   * Request code and extra keys that onActivityResult reads from the child's data and writes into
   * its own result.
   */
  public static int REQUEST_SELECTED_CATEGORY = 1;
  public static String REQUEST_MODEL_ID = "ID";
  public static String REQUEST_NAME = "NAME";
  public static String REQUEST_ORIG_NAME = "ORIG_NAME";

  private TextView txNoInternetConnection;
  private ProgressDialogFragment fragment;
  private JSONObject jsonObject;
  private RecyclerView recyclerViewGroups;

  /**
   * Rows given to the adapter. They are either the intent's list or the fetched top-level groups,
   * and each set is led by a "Все" row.
   */
  ArrayList<Groups> maps_groups_array = new ArrayList<>();
  /**
   * Every fetched row, top level or not. findRealName searches only this list, which stays empty
   * in the intent-driven mode.
   */
  ArrayList<Groups> maps_groups_array_orig = new ArrayList<>();
  /**
   * For each parent_id, the title of the first fetched row with that parent_id; later rows with
   * the same parent_id do not replace it.
   */
  HashMap<Integer, String> maps_group = new HashMap<>();


  private String url = "";
  /**
   * Loop counter for the response loop, kept as a field rather than a local.
   */
  private int i = 0;
  private Groups parent_model;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_select_category);

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    Intent intent = getIntent();

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setTitle("");
    recyclerViewGroups = (RecyclerView) findViewById(R.id.select_category_recyclerview_tx);
    recyclerViewGroups.setLayoutManager(new LinearLayoutManager(SelectCategoryActivity.this));
    recyclerViewGroups.addItemDecoration(new DividerSpaceLine(getResources(), 0));
    recyclerViewGroups.setHasFixedSize(true);

    txNoInternetConnection = (TextView) findViewById(R.id.frame_info_no_internet_connection);
    txNoInternetConnection.setText(Html.fromHtml(getString(R.string.no_internet_connection)));
    txNoInternetConnection.setOnClickListener(this);
    txNoInternetConnection.setVisibility(View.GONE);

    if (intent.getExtras() != null) {
      maps_groups_array = (ArrayList<Groups>) intent.getExtras().getSerializable("MODELS");
      parent_model = (Groups) intent.getExtras().getSerializable("MAIN_CATEGORY");

      // Builds a fresh list so that the "Все" row sits at index 0, ahead of the rows that were
      // passed in.
      ArrayList<Groups> maps_cache = new ArrayList<>();

      maps_cache.add(new Groups(
              parent_model.getId(),
              parent_model.getParent_id(),
              "Все"
      ));

      for (int i = 0; i < maps_groups_array.size(); i++){
        maps_cache.add(maps_groups_array.get(i));
      }
      maps_groups_array = maps_cache;

      getSupportActionBar().setTitle(parent_model.getName());
      SelectedCategoryItemAdapter adapter = new SelectedCategoryItemAdapter(this, maps_groups_array);
      recyclerViewGroups.setAdapter(adapter);
    } else {
      toolbar.setTitle("Выберите категорию");
      getListsOpinionsById(4);
    }

  }

  private void getListsOpinionsById(int menu_id) {
    // After a rotation the dialog of the earlier load comes back under its tag; this load closes it.
    fragment = (ProgressDialogFragment) getSupportFragmentManager().findFragmentByTag("PROGRESSBAR");
    if (fragment == null) fragment = ProgressDialogFragment.newInstance();
    fragment.show(getSupportFragmentManager(), "PROGRESSBAR");
    url = new MyRequest().add("action", 6)
            .add("id", menu_id).build();
    JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, url, new Response.Listener<JSONArray>() {
      @Override
      public void onResponse(JSONArray response) {
        fragment.dismissAllowingStateLoss();

          // The fetched mode's "Все" row uses id 0 and parent_id 0, unlike the intent mode's row,
          // which copies the parent group's ids.
          maps_groups_array.add(new Groups(0, 0, "Все"));


        for (i = 0; i < response.length(); i++) {
          // The try sits inside the loop, so a malformed element is skipped and the remaining
          // elements are still read.
          try {
            // Each element is an array whose item at index 1 holds the row's fields.
            jsonObject = response.getJSONArray(i).getJSONObject(1);
            int id = jsonObject.getInt("id");
            int parent_id = jsonObject.getInt("parent_id");
            String text = jsonObject.getString("title");
            if (!maps_group.containsKey(parent_id)) {
              maps_group.put(parent_id, text);
            }

            maps_groups_array_orig.add(new Groups(id, parent_id, text));

            // Only rows with parent_id 4 are shown directly. All rows also go to the adapter as
            // its second list.
            if(parent_id == 4) {
              maps_groups_array.add(new Groups(id, parent_id, text));
            }

          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
    

        SelectedCategoryItemAdapter adapter = new SelectedCategoryItemAdapter(SelectCategoryActivity.this, maps_groups_array, maps_groups_array_orig);
        recyclerViewGroups.setAdapter(adapter);
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        try {
          if (fragment != null) fragment.dismissAllowingStateLoss();
          // Failure leaves the list empty and shows the banner, whose click reloads through
          // onClick.
          txNoInternetConnection.setVisibility(View.VISIBLE);
        } catch (IllegalStateException e){

        }
      }
    });
    MyApp.getRequestQueue().add(request);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // Если вернулась активити
    if (requestCode == REQUEST_SELECTED_CATEGORY && data != null) {
      Intent intent = new Intent();
      intent.putExtra(REQUEST_MODEL_ID, data.getIntExtra(REQUEST_MODEL_ID, 0));
      // The name is looked up by id among the fetched rows. A missing id extra becomes 0, and an
      // id not found gives null.
      intent.putExtra(REQUEST_NAME, findRealName(data.getIntExtra(REQUEST_MODEL_ID, 0)));
      intent.putExtra(REQUEST_ORIG_NAME, data.getStringExtra(REQUEST_ORIG_NAME));

      setResult(requestCode, intent);
      finish();
    }
  }


  /**
   * Linear search that returns the name of the first row with a matching id, or null if none
   * matches.
   */
  private String findRealName(int modelId){
    for (int i = 0; i < maps_groups_array_orig.size(); i++){
      if (modelId == maps_groups_array_orig.get(i).getId()){
        return maps_groups_array_orig.get(i).getName();
      }
    }
    return null;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean onOptionTheSelectItem = false;
    if (item.getItemId() == android.R.id.home) {
      finish();
      onOptionTheSelectItem = true;
    } else {
      // Other menu items go to the framework's default handling.
      onOptionTheSelectItem = super.onOptionsItemSelected(item);
    }
    return onOptionTheSelectItem;
  }

  public void onClickReturnInternet(View view) {

  }

  @Override
  public void onClick(View view) {
    // Only the banner is registered with this listener. Its click hides the banner and repeats the
    // load for id 4.
    switch (view.getId()){
      case R.id.frame_info_no_internet_connection:
        txNoInternetConnection.setVisibility(View.GONE);
        getListsOpinionsById(4);
        break;
    }
  }
}
