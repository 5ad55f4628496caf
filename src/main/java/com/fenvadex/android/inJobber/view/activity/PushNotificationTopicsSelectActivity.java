/*
 * Lets the user tick groups from a list fetched over the network and hands the ticked ids back to
 * the caller. onCreate reads any earlier selection from an int array extra. getListsOpinionsById
 * then requests groups for id 4 through the shared Volley queue. On success it builds
 * CheckedTopicsAdapter over a "Все" row followed by every returned group. The activity's
 * checkedGroupsList map, keyed by group id, is the selection state that the adapter's click
 * handlers, the counter text and onClickSendIntentResult all read and write.
 * onClickSendIntentResult returns the map's keys under the same extra key and finishes.
 */
package com.fenvadex.android.inJobber.view.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.fenvadex.android.inJobber.R;
import com.fenvadex.android.inJobber.controller.UserController;
import com.fenvadex.android.inJobber.models.Groups;
import com.fenvadex.android.inJobber.utils.MyApp;
import com.fenvadex.android.inJobber.utils.MyRequest;
import com.fenvadex.android.inJobber.view.dialogs.ProgressDialogFragment;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushNotificationTopicsSelectActivity extends AppCompatActivity{
  private RecyclerView recyclerView;
  private TextView txNoInternetConnection, txCounter;
  private ProgressDialogFragment fragment;
  /**
   * Ticked groups as id to name. The keys are what gets returned to the caller, and the size
   * drives the counter text.
   */
  private HashMap<Integer, String> checkedGroupsList = new HashMap<>();
  /**
   * Rows shown, with the "Все" row at index 0 and then the server's groups in response order. It
   * is cleared and refilled on each successful load.
   */
  private ArrayList<Groups> maps_groups_array_orig = new ArrayList<>();
  /**
   * Ids ticked earlier, taken from the starting intent. It stays null when the intent has no
   * extras, and setCheckModels then does nothing.
   */
  private int[] returnArrayIntModels;


  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_select_category_push);
  
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    txNoInternetConnection = (TextView) findViewById(R.id.frame_info_no_internet_connection);
    txNoInternetConnection.setVisibility(View.GONE);
  
    // Renders the banner's layout text as HTML, so markup in that string shows as formatting.
    txNoInternetConnection.setText(Html.fromHtml(txNoInternetConnection.getText().toString()));
    txNoInternetConnection.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Tapping the banner repeats the same load, and the load hides the banner again before
        // sending the request.
        getListsOpinionsById(4);
      }
    });
  
    recyclerView = (RecyclerView) findViewById(R.id.select_category_recyclerview_tx);
    recyclerView.setLayoutManager(new LinearLayoutManager(this));
    recyclerView.setHasFixedSize(true);
    // The load is queued before txCounter and returnArrayIntModels are assigned. Volley delivers
    // the response on the main thread after onCreate returns, so onResponse sees both already set.
    getListsOpinionsById(4);
  
    txCounter = (TextView) findViewById(R.id.select_category_push_tx_counter);
    
    if (UserController.getInstance().isUserSaved()){
    
    }
  
    if (getIntent().getExtras() != null){
      returnArrayIntModels = getIntent().getIntArrayExtra("SELECTED_ARRAY_MODEL");
    }
  }
  
  
  /**
   * Builds the URL from action 6 and the given id, shows a progress dialog and queues a GET that
   * expects a JSON array. Success rebuilds the rows and the adapter; failure shows the retry
   * banner.
   */
  private void getListsOpinionsById(int menu_id) {
    String url = new MyRequest().add("action", 6)
                    .add("id", menu_id).build();
    Log.d("app_log", url);
    txNoInternetConnection.setVisibility(View.GONE);
    fragment = ProgressDialogFragment.newInstance();
    fragment.show(getSupportFragmentManager(), "PROGRESSBAR");
  
    JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, url, new Response.Listener<JSONArray>() {
      @Override
      public void onResponse(JSONArray response) {
        Log.d("app_log", response.toString());
        // dismissAllowingStateLoss lets the dialog close even after the activity's state was
        // saved, where a plain dismiss would throw.
        if (fragment != null) fragment.dismissAllowingStateLoss();
        // Cleared first so that a repeated load does not add a second copy of every row.
        maps_groups_array_orig.clear();
      
        // Synthetic "Все" row with id 4 and parent_id 4. Parent_id 4 keeps it unindented, and
        // clicks recognise it by its title.
        maps_groups_array_orig.add(new Groups(4, 4, "Все"));
        try {
          // A JSONException on any element jumps to the catch below. No adapter is then set, and
          // the list on screen stays as it was.
          for (int i = 0; i < response.length(); i++) {
          
            // Each element is itself an array whose item at index 1 holds the id, parent_id and
            // title.
            JSONObject jsonObject = response.getJSONArray(i).getJSONObject(1);
            int id = jsonObject.getInt("id");
            int parent_id = jsonObject.getInt("parent_id");
            String text = jsonObject.getString("title");
          
            maps_groups_array_orig.add(new Groups(id, parent_id, text));
          }
          Log.d("app_log", "" + maps_groups_array_orig.size());
          CheckedTopicsAdapter adapter = new CheckedTopicsAdapter(PushNotificationTopicsSelectActivity.this, maps_groups_array_orig);
          // Reapplies the earlier selection to the new rows before the adapter is attached, so the
          // first bind already shows the ticks.
          adapter.setCheckModels(returnArrayIntModels);
          recyclerView.setAdapter(adapter);
        } catch (JSONException e) {
          e.printStackTrace();
        } catch (NullPointerException e){
        
        }
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        // On failure the rows stay as they were, and the banner offers a retry.
        txNoInternetConnection.setVisibility(View.VISIBLE);
        try {
          if (fragment != null) fragment.dismissAllowingStateLoss();
        }catch (NullPointerException ex){
        
        }
      }
    });
    MyApp.getRequestQueue().add(request);
  }
  
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean onOptionTheSelectItem = false;
    if (item.getItemId() == android.R.id.home) {
      finish();
      onOptionTheSelectItem = true;
    }
    return onOptionTheSelectItem;
  }
  
  public void onClickSendIntentResult(View view) {
    Intent resultIntent = new Intent();
    // Copies the map keys into an int array. HashMap has no defined order, so keys {12, 15} may
    // come back as [15, 12]. If the "Все" row was ticked, its id 4 is among them.
    int[] topicsSelectResult = new int[checkedGroupsList.size()];
    Object[] lists = checkedGroupsList.keySet().toArray();
    for (int i = 0; i < topicsSelectResult.length; i++){
      topicsSelectResult[i] = (int) lists[i];
    }
    resultIntent.putExtra("SELECTED_ARRAY_MODEL", topicsSelectResult);
    setResult(RESULT_OK, resultIntent);
    finish();
  }
  
  
  public void out(Object object) {
    Log.d("app_log", String.valueOf(object));
  }
  
  
  
  
  class CheckedTopicsAdapter extends RecyclerView.Adapter<CheckedTopicsAdapter.ViewHolder> {
    /**
     * Rows copied out of the list passed in, so later changes to that list do not reach the
     * adapter.
     */
    private Groups[] models;
    /**
     * Scratch reference to the row currently handled by a click or loop. It carries nothing from
     * one click to the next.
     */
    private Groups model;

    public CheckedTopicsAdapter(Context context, Groups[] models) {
      this.models = models;
    }

    /**
     * Ticks each row whose id appears in checkIntIdModels by toggling it, then updates the
     * counter. A null or empty array leaves both the selection and the counter untouched. Because
     * it toggles, an id listed twice ends up unticked.
     */
    public void setCheckModels(int[] checkIntIdModels){
  
      if (checkIntIdModels != null) {
        if (checkIntIdModels.length > 0) {
          for (int i = 0; i < models.length; i++) {
            for (int i2 = 0; i2 < checkIntIdModels.length; i2++){
              if (checkIntIdModels[i2] == models[i].getId()){
                toggle(models[i].getId(), models[i].getName());
              }
            }
          }
          txCounter.setText(checkedGroupsList.size() + " выбрано");
        }
      }
  
    }
    
    public CheckedTopicsAdapter(Context context, ArrayList<Groups> models) {
      this.models = new Groups[models.size()];
      
      for (int i = 0; i < models.size(); i++){
        this.models[i] = models.get(i);
      }
    }
    
    @Override
    public CheckedTopicsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View v = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_checked, parent, false);
      ViewHolder viewHolder = new ViewHolder(v);
      return viewHolder;
    }
    
    @Override
    public void onBindViewHolder(CheckedTopicsAdapter.ViewHolder holder, int position) {
      
      // Rows with parent_id 4 are top level. Every other row is a child and gets a three-space
      // indent.
      if (models[position].getParent_id() == 4) {
        holder.txElement.setText(models[position].getName());
      } else {
        holder.txElement.setText("   " + models[position].getName());
      }
      
      // Tick and colour come only from checkedGroupsList, so each click path calls
      // notifyDataSetChanged after changing the map.
      if (checkedGroupsList.containsKey(models[position].getId())) {
        holder.txElement.setChecked(true);
        holder.txElement.setTextColor(Color.parseColor("#1778bf"));
      } else {
        holder.txElement.setChecked(false);
        holder.txElement.setTextColor(Color.parseColor("#9E9E9E"));
      }
    }
    
    @Override
    public int getItemCount() {
      return models.length;
    }
  
    /**
     * Removes the id if present and adds it if absent. Both setCheckModels and checkChilds go
     * through it.
     */
    private void toggle(int id, String name){
      if (checkedGroupsList.containsKey(id)){
        checkedGroupsList.remove(id);
      } else {
        checkedGroupsList.put(id, name);
      }
    }
    
    public class ViewHolder extends RecyclerView.ViewHolder {
      
      CheckedTextView txElement;
      
      public ViewHolder(View itemView) {
        super(itemView);
        
        itemView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            out("Clicked");
            try {
              model = models[getAdapterPosition()];
              
              // The "Все" row is matched by title and top-level rows by parent_id 4. Any other row
              // is a child and is toggled on its own.
              if (model.getName().equals("Все")) {
                allCheck();
              } else if (model.getParent_id() == 4) {
                 checkChilds(model.getId(), model.getName());
              } else {
                out("ID" + model.getId());
                if (checkedGroupsList.containsKey(model.getId())) {
                  checkedGroupsList.remove(model.getId());
                  out("Remove element" + checkedGroupsList.size());
                } else {
                  checkedGroupsList.put(model.getId(), model.getName());
                }
  
                txCounter.setText(checkedGroupsList.size() + " выбрано");
                notifyDataSetChanged();
              }
            } catch (NullPointerException e){
              e.printStackTrace();
            }
            
          }
        });
  
        // The platform row layout's text1 view is a CheckedTextView, and its check mark is
        // replaced by the app's drawable.
        txElement = (CheckedTextView) itemView.findViewById(android.R.id.text1);
        txElement.setCheckMarkDrawable(R.drawable.checked_text_view_tx);
      }
      
      private void allCheck(){
        // With every row selected, a click on "Все" clears everything. Otherwise it selects every
        // row, the "Все" row included, so that row adds one to the count.
        if (checkedGroupsList.size() >= getItemCount()){
           checkedGroupsList.clear();
           notifyDataSetChanged();
           txCounter.setText(checkedGroupsList.size() + " выбрано");
        } else {
          checkedGroupsList.clear();
          for (int i = 0; i < getItemCount(); i++) {
            model = models[i];
            checkedGroupsList.put(model.getId(), model.getName());
          }
          txCounter.setText(checkedGroupsList.size() + " выбрано");
          notifyDataSetChanged();
        }
      }
      
      /**
       * Toggles the parent row, then toggles each row whose parent_id equals its id, according to
       * each child's own state. Example: parent 10 unticked, child 11 ticked and child 12 unticked
       * becomes 10 ticked, 11 unticked and 12 ticked.
       */
      private void checkChilds(int id, String name){
       toggle(id, name);
       
        for (int i = 0; i < getItemCount(); i++){
          model = models[i];
          if (model.getParent_id() == id) {
            toggle(model.getId(), model.getName());
          }
        }
        txCounter.setText(checkedGroupsList.size() + " выбрано");
        notifyDataSetChanged();
      }
    }
  }
}
