/*
 * Shows a list of AdvertsGroups in a RecyclerView, each row with a title, a description and a
 * formatted price. A row slides in from the left only the first time its position is bound. The
 * adapter keeps the list it is given and changes that same list in place, so the caller's list
 * sees every insert, replace and delete. Each row's edit button starts AdvertsAddActivity for a
 * result, passing the model, mode 2 and the row position. The hosting Activity receives the
 * result. The delete button removes the row's model at once.
 */
package com.fenvadex.android.inJobber.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvadex.android.inJobber.R;
import com.fenvadex.android.inJobber.models.AdvertsGroups;
import com.fenvadex.android.inJobber.utils.MyApp;
import com.fenvadex.android.inJobber.view.activity.GroupsAdverts.AddGroupsAdvertsActivity;
import com.fenvadex.android.inJobber.view.activity.GroupsAdverts.AdvertsAddActivity;

import java.util.ArrayList;
import java.util.Map;

public class AdvertsGroupsItemAdapter extends RecyclerView.Adapter<AdvertsGroupsItemAdapter.ViewHolder> {
    public static boolean SHOW_REQUEST_BUTTON = true;
    public static boolean HIDE_REQUEST_BUTTON = false;
    /**
     * Each constructor replaces this empty list with the caller's list, so the adapter never owns
     * a private copy.
     */
    private ArrayList<AdvertsGroups> models = new ArrayList<>();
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
    private AdvertsGroups _model;

    public AdvertsGroupsItemAdapter(Activity context, ArrayList<AdvertsGroups> models) {
        this.models = models;
        this.context = context;

    }

    /**
     * The flag is only stored here; the bind and click code in this adapter does not read it.
     */
    public AdvertsGroupsItemAdapter(Activity context, ArrayList<AdvertsGroups> models, boolean showRequestButton) {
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
     * Replaces in place and refreshes just that row; a position outside the list throws
     * IndexOutOfBoundsException.
     */
    public void setModel(int position, AdvertsGroups model) {
        models.set(position, model);
        notifyItemChanged(position);
    }

    /**
     * Inserting at index 0 shifts every existing position by one, which is why the whole list is
     * refreshed rather than one item.
     */
    public void addModel(AdvertsGroups modelAdded) {

        models.add(0, modelAdded);
        notifyDataSetChanged();
    }

    /**
     * Swaps the reference without resetting lastPosition, so rows of the new list up to the old
     * highest position do not animate.
     */
    public void setModels(ArrayList<AdvertsGroups> models) {
        this.models = models;
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, so changes the caller makes to it show up here without a notify call.
     */
    public ArrayList<AdvertsGroups> getModels() {
        return models;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_news_items_2, parent, false);
        ViewHolder viewHolder = new ViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        _model = models.get(position);
        // The currency resource is a format string that takes the price and then MyApp.CURRENCY as
        // its two arguments.
        money = String.format(context.getString(R.string.currency_tenge), _model.getPrice(), MyApp.CURRENCY);
        setAnimation(holder.layout,position);
        holder.txTitle.setText(_model.getTitle());
        holder.txContent.setText(_model.getDescription());
        holder.txMoney.setText(money);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes when addModel or a delete shifts the list.
        return position;
    }

    @Override
    public int getItemCount() {
        return models.size();
    }

    /**
     * Holds one row's views and handles taps on the edit and delete buttons and on the row itself.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView txContent, txMoney, txDate;
        public TextView txTitle;
        private RelativeLayout layout;
        private TextView btnDelete,btnEdit;

        public ViewHolder(View v) {
            super(v);
            // The whole row shares this handler, but its id matches neither case, so a tap on the
            // row outside the buttons does nothing.
            v.setOnClickListener(this);
            layout = (RelativeLayout) v.findViewById(R.id.frame);
            txTitle = (TextView) v.findViewById(R.id.adapter_my_request_items_tx_title);
            txContent = (TextView) v.findViewById(R.id.adapter_my_request_items_tx_content);
            txMoney = (TextView) v.findViewById(R.id.adapter_adverts_tx_money);
            txDate = (TextView) v.findViewById(R.id.adapter_adverts_tx_datetime);
            btnDelete = (TextView)v.findViewById(R.id.btn_delete);
            btnEdit = (TextView)v.findViewById(R.id.btn_edit);
            btnEdit.setOnClickListener(this);
            btnDelete.setOnClickListener(this);
        }

        /**
         * Stops a slide-in animation that is still running on the row's layout.
         */
        public void clearAnimation() {
            layout.clearAnimation();
        }


        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.btn_edit:
                    Intent intent = new Intent(context, AdvertsAddActivity.class);
                    // The cast needs AdvertsGroups to implement Parcelable; otherwise it throws
                    // ClassCastException at click time.
                    intent.putExtra("MODEL",(Parcelable) models.get(getAdapterPosition()));
                    // edit mode
                    intent.putExtra("MODE", 2);
                    // The row's current adapter position goes with the intent, the same kind of
                    // index that setModel takes.
                    intent.putExtra("POSITION",getAdapterPosition());
                    context.startActivityForResult(intent,AddGroupsAdvertsActivity.REQUEST_EDIT_ADVERTS);
                    break;
                case R.id.btn_delete:
                    // The model is removed from the shared list, so it is also gone from the
                    // caller's list, and every row is redrawn because all later positions shift.
                    models.remove(getAdapterPosition());
                    notifyDataSetChanged();
                    break;
            }
        }
    }

    /**
     * Only positions beyond the highest one animated so far slide in. For example, binding 0, 1
     * and 2 animates all three and sets lastPosition to 2; scrolling back and rebinding 1 does not
     * animate again.
     */
    private void setAnimation(View viewToAnimate, int position) {
        if (position > lastPosition) {
            Animation animation = AnimationUtils.loadAnimation(context, android.R.anim.slide_in_left);
            viewToAnimate.startAnimation(animation);
            lastPosition = position;
        }

    }
}
