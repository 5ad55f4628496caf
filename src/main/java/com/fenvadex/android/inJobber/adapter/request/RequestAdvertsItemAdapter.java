/*
 * Shows a list of adverts in a RecyclerView, each row with title, description, price in the app
 * currency, relative time and an optional status icon. When an advert's id has an entry in
 * request_user_list, the row's nested RecyclerView gets a RequestUserAdapter over those user ids,
 * so the row lists the users tied to that advert. Rows slide in the first time their position is
 * reached going down the list, and tapping a row opens DetailServiceActivity for that advert.
 * Callers change the data through setModel, addModel and setModels, each of which notifies the
 * view.
 */
package com.fenvadex.android.inJobber.adapter.request;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvadex.android.inJobber.R;
import com.fenvadex.android.inJobber.library.viewpagerindicator.PrettyTime;
import com.fenvadex.android.inJobber.models.Adverts;
import com.fenvadex.android.inJobber.utils.MyApp;
import com.fenvadex.android.inJobber.view.activity.Adverts.DetailServiceActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RequestAdvertsItemAdapter extends RecyclerView.Adapter<RequestAdvertsItemAdapter.ViewHolder>{

    public static boolean SHOW_REQUEST_BUTTON = true;
    public static boolean HIDE_REQUEST_BUTTON = false;

    private ArrayList<Adverts> models = new ArrayList<>();

    /**
     * Holds whichever advert was bound last; each bind overwrites it before reading from it.
     */
    private Adverts _model;
    private Activity context;
    private boolean showRequestButton = true;
    private boolean showDeniedRequestButton = false;
    /**
     * Maps an advert id to the user ids shown under that advert, handed row by row to
     * RequestUserAdapter; stays empty unless a constructor or setModels supplies a map.
     */
    private HashMap<Integer, ArrayList<Integer>> request_user_list = new HashMap<>();

    /**
     * Public switch read on each bind, so only rows bound after it changes show or hide the status
     * icon accordingly.
     */
    public boolean showStatusImg = false;

    private Map _dateMonths;



    /**
     * Keeps the caller's list itself rather than a copy; the user map stays empty and the request
     * button flag keeps its default of true.
     */
    public RequestAdvertsItemAdapter(Activity context, ArrayList<Adverts> models){
        this.models = models;
        this.context = context;
    }
    public RequestAdvertsItemAdapter(Activity context, ArrayList<Adverts> models, HashMap<Integer, ArrayList<Integer>> request_user_list){
        this.models = models;
        this.context = context;
        this.request_user_list = request_user_list;
    }
    public RequestAdvertsItemAdapter(Activity context, ArrayList<Adverts> models, boolean showRequestButton){
        this.models = models;
        this.context = context;
        this.showRequestButton = showRequestButton;
    }

    public void showDeniedButton(Boolean showDeniedButton){
        this.showDeniedRequestButton = showDeniedButton;
    }


    /**
     * The position must be in range or ArrayList.set throws; every row is redrawn, not only the
     * replaced one.
     */
    public void setModel(int position, Adverts model){
        this.models.set(position, model);
        notifyDataSetChanged();
    }
    public void addModel(Adverts modelAdded){
        // New adverts go to the top.
        this.models.add(0, modelAdded);
            notifyItemInserted(0);
    }

    public void setModels(ArrayList<Adverts> models){
        this.models = models;
        notifyDataSetChanged();
    }
    /**
     * Replaces the adverts and the advert-to-users map together so each row and its nested list
     * come from the same data.
     */
    public void setModels(ArrayList<Adverts> models, HashMap<Integer, ArrayList<Integer>> adverts_user_list){
        this.models = models;
        this.request_user_list = adverts_user_list;

        notifyDataSetChanged();
    }

    public void deleteModel(int item_id){
       notifyDataSetChanged();
    }

    @Override
    public RequestAdvertsItemAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_request_adverts_item_v1, parent, false);
        ViewHolder viewHolder = new ViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        _model = models.get(position);
        // The currency_tenge string is used as a format pattern that takes the price first and the
        // currency from MyApp second.
        String money = String.format(context.getString(R.string.currency_tenge), _model.getPrice(), MyApp.getCURRENCY());
        setAnimation(holder.layout, position);

        holder.txTitle.setText(_model.getTitle());
        holder.txContent.setText(_model.getDescription());
        holder.txMoney.setText(money);
        holder.txDate.setText("  " + PrettyTime.getTimeAgo(_model.getTime()));
        //dateMonths
        _dateMonths = PrettyTime.getFullDay(context, _model.getTime());

        holder.imgStatus.setVisibility(showStatusImg?View.VISIBLE : View.GONE);
        // Status 1 shows the hourglass icon; any other status shows the check mark.
        holder.imgStatus.setImageResource(_model.getStatus() == 1? R.drawable.ic_sand_time : R.drawable.ic_check_on);
        try {
            // Only adverts with an entry in request_user_list get a nested adapter, and a new
            // RequestUserAdapter is built on every bind of such a row; other rows get none.
            if(request_user_list.get(_model.getId()) != null){
            RequestUserAdapter adapter =
                    new RequestUserAdapter(context, _model.getId(), request_user_list.get(_model.getId()), _model.getStatus());
            holder.lv.setAdapter(adapter);
        } else holder.lv.setAdapter(null);
        }catch (NullPointerException e){
            // A NullPointerException while building the nested list is logged, and the nested
            // RecyclerView keeps whatever adapter it had before.
            out("Problem Problem: " + e.toString());

        }
    }

    /**
     * Debug logging under the app_log tag; String.valueOf turns a null message into the text
     * "null" instead of throwing.
     */
    private void out(Object message){
        Log.d("app_log", String.valueOf(message));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return models.size();
    }

    /**
     * Highest position animated so far; starting at -1 lets position 0 animate on its first bind.
     */
    private int lastPosition = -1;
    /**
     * Example: after positions 0 to 5 are bound, lastPosition is 5; binding 3 again shows no
     * animation, while binding 6 slides it in from the left and sets lastPosition to 6.
     */
    private void setAnimation(View viewToAnimate, int position) {
        // If the bound view wasn't previously displayed on screen, it's animated
        if (position > lastPosition) {
            Animation animation
                    = AnimationUtils.loadAnimation(context, android.R.anim.slide_in_left);
            viewToAnimate.startAnimation(animation);
            lastPosition = position;
        }
    }
    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private RelativeLayout layout;
        public TextView txTitle;
        private TextView txContent;
        private TextView txMoney;
        private TextView txDate;
        private ImageView imgStatus;
        private RecyclerView lv;


        public ViewHolder(View v) {
            super(v);
            v.setOnClickListener(this);
            layout = (RelativeLayout) v.findViewById(R.id.frame);
            txTitle = (TextView) v.findViewById(R.id.adapter_my_request_items_tx_title);
            txContent = (TextView) v.findViewById(R.id.adapter_my_request_items_tx_content);
            txMoney = (TextView) v.findViewById(R.id.adapter_adverts_tx_money);
            txDate = (TextView) v.findViewById(R.id.adapter_adverts_tx_datetime);
            imgStatus = (ImageView) v.findViewById(R.id.adapter_request_adverts_item_status);
            // The status icon starts hidden; each bind then sets its visibility from
            // showStatusImg.
            imgStatus.setVisibility(View.GONE);
            //--------------------- List View
            lv = (RecyclerView) v.findViewById(R.id.adapter_request_adverts_item_v1);
            // Each holder needs its own LinearLayoutManager, since one layout manager serves one
            // RecyclerView.
            lv.setLayoutManager(new LinearLayoutManager(context));

        }
        public void clearAnimation(){
            layout.clearAnimation();
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives the row's place in models at tap time; the advert is passed
            // both as its id under MODEL_ID and as the whole object under MODEL.
            Adverts model = models.get(this.getAdapterPosition());
            Intent intent = new Intent(context, DetailServiceActivity.class);
            Log.d("app_log", "MODEL_ID" + model.getId());
            intent.putExtra("MODEL_ID", model.getId());

            intent.putExtra("MODEL", model);
            context.startActivity(intent);

            Log.d("app_log", "Item position" + this.getAdapterPosition());

        }
    }
}
