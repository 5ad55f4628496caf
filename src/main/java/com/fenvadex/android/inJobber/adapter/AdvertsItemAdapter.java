/*
 * Shows a list of Adverts in a RecyclerView. Each row has a title, a description, a price or
 * barter label, a relative time and an icon chosen by advert type. Rows slide in from the left the
 * first time their position is bound. Tapping a row opens DetailServiceActivity with the advert
 * and two visibility flags taken from this adapter's settings. The list passed in is kept and
 * changed in place by addModel and setModel.
 */
package com.fenvadex.android.inJobber.adapter;

import android.app.Activity;
import android.content.Intent;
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
import java.util.Map;

public class AdvertsItemAdapter extends RecyclerView.Adapter<AdvertsItemAdapter.ViewHolder> {
    /**
     * Public, non-final statics used as the true and false values written into the detail screen's
     * visibility extras.
     */
    public static boolean SHOW_REQUEST_BUTTON = true;
    public static boolean HIDE_REQUEST_BUTTON = false;
    private ArrayList<Adverts> models = new ArrayList<>();
    private Activity context;
    private Map _dateMonths;
    private String money;
    private boolean showRequestButton = true;
    private boolean showDeniedRequestButton = false;
    /**
     * Starts at -1 so that position 0 counts as new and animates on its first bind.
     */
    private int lastPosition = -1;
    /**
     * Shared by all rows and overwritten on every bind; it only holds the model of the row bound
     * last.
     */
    private Adverts _model;

    public AdvertsItemAdapter(Activity context, ArrayList<Adverts> models) {
        this.models = models;
        this.context = context;

    }

    /**
     * Passing HIDE_REQUEST_BUTTON here makes every row's detail screen receive a false
     * request-button visibility.
     */
    public AdvertsItemAdapter(Activity context, ArrayList<Adverts> models, boolean showRequestButton) {
        this.models = models;
        this.context = context;
        this.showRequestButton = showRequestButton;

    }

    /**
     * The Boolean is unboxed when it is stored, so passing null throws a NullPointerException.
     */
    public void showDeniedButton(Boolean showDeniedButton) {
        showDeniedRequestButton = showDeniedButton;
    }

    /**
     * Replaces in place and refreshes one row; a position outside the list throws
     * IndexOutOfBoundsException.
     */
    public void setModel(int position, Adverts model) {
        models.set(position, model);
        notifyItemChanged(position);
    }

    /**
     * Inserting at index 0 shifts all positions, so the whole list is refreshed.
     */
    public void addModel(Adverts modelAdded) {

        models.add(0, modelAdded);
        notifyDataSetChanged();
    }

    /**
     * Swaps the reference without resetting lastPosition, so rows of the new list up to the old
     * highest position do not animate.
     */
    public void setModels(ArrayList<Adverts> models) {

        this.models = models;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_news_items, parent, false);
        ViewHolder viewHolder = new ViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        _model = models.get(position);
        setAnimation(holder.layout,position);
        holder.txTitle.setText(_model.getTitle());
        holder.txContent.setText(_model.getDescription());
        // type 2 is a barter advert and has no price
        if (_model.getType() == Adverts.BARTER)
            holder.txMoney.setText(context.getString(R.string.barter_text_1));
        else {
            // Only non-barter adverts get a price; the format takes the price and then
            // MyApp.CURRENCY.
            money = String.format(context.getString(R.string.currency_tenge), _model.getPrice(), MyApp.CURRENCY);
            holder.txMoney.setText(money);
        }
        // The two leading spaces set the time text apart from the icon beside it.
        holder.txDate.setText("  " + PrettyTime.getTimeAgo(_model.getTime()));
        // Holders are recycled, so a type matching no case keeps the icon left by the row's
        // previous bind.
        switch (_model.type) {
            case Adverts.SIMPLE_ADVERTS:
                holder.imgIcon.setImageResource(R.drawable.ic_svg_file);
                break;
            case Adverts.BARTER:
                holder.imgIcon.setImageResource(R.drawable.ic_nav_barter_3_6d6d6d);
                break;
            case Adverts.GROUPS_ADVERTS:
                holder.imgIcon.setImageResource(R.drawable.ic_nav_groups1_6d6d6d);
                break;
        }
        // Computed on every bind but kept in a single field, so only the last bound row's value
        // remains.
        _dateMonths = PrettyTime.getFullDay(context, _model.getTime());
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when addModel shifts the list.
        return position;
    }

    @Override
    public int getItemCount() {
        return models.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView txContent, txMoney, txDate;
        public TextView txTitle;
        private RelativeLayout layout;
        private ImageView imgIcon;

        public ViewHolder(View v) {
            super(v);
            v.setOnClickListener(this);
            layout = (RelativeLayout) v.findViewById(R.id.frame);
            txTitle = (TextView) v.findViewById(R.id.adapter_my_request_items_tx_title);
            txContent = (TextView) v.findViewById(R.id.adapter_my_request_items_tx_content);
            txMoney = (TextView) v.findViewById(R.id.adapter_adverts_tx_money);
            txDate = (TextView) v.findViewById(R.id.adapter_adverts_tx_datetime);
            imgIcon = (ImageView) v.findViewById(R.id.adapter_news_items_image);
        }

        public void clearAnimation() {
            layout.clearAnimation();
        }


        /**
         * Opens the detail screen and takes the row's model from its current adapter position, not
         * the position it had at bind time.
         */
        @Override
        public void onClick(View v) {
            Adverts model = models.get(getAdapterPosition());
            Intent intent = new Intent(context, DetailServiceActivity.class);
            Log.d("app_log","MODEL_ID" + model.getId());
            intent.putExtra("MODEL_ID", model.getId());
            // This putExtra overload needs Adverts to be Parcelable or Serializable, or the code
            // will not compile.
            intent.putExtra("MODEL",model);
            // Both branches write the same value the flag already holds; for example, a false
            // showRequestButton sends false and anything else sends true.
            if (showRequestButton == HIDE_REQUEST_BUTTON)
                intent.putExtra("REQUEST_BUTTON_VISIBILITY", HIDE_REQUEST_BUTTON);
            else
                intent.putExtra("REQUEST_BUTTON_VISIBILITY", SHOW_REQUEST_BUTTON);

            // The denied flag is mapped the same way and defaults to false, so the detail screen
            // hides that button unless showDeniedButton(true) was called.
            if (showDeniedRequestButton == HIDE_REQUEST_BUTTON)
                intent.putExtra("REQUEST_DENIED_BUTTON_VISIBILITY", HIDE_REQUEST_BUTTON);
            else
                intent.putExtra("REQUEST_DENIED_BUTTON_VISIBILITY", SHOW_REQUEST_BUTTON);

            // Started without a result, so nothing done on the detail screen feeds back into this
            // list.
            context.startActivity(intent);
            Log.d("app_log", "Item position" + getAdapterPosition());
        }
    }


    /**
     * Only positions beyond the highest one animated so far slide in. For example, after rows 0 to
     * 4 have animated, rebinding row 3 while scrolling up does not animate it again.
     */
    private void setAnimation(View viewToAnimate, int position) {
        if (position > lastPosition) {
            Animation animation = AnimationUtils.loadAnimation(context, android.R.anim.slide_in_left);
            viewToAnimate.startAnimation(animation);
            lastPosition = position;
        }

    }
}
