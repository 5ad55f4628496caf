/*
 * Lists category Groups for picking one. models_orig holds the full flat list, in which each child
 * names its parent through getParent_id. A row whose Group has children shows an icon. Tapping
 * that row opens SelectCategoryActivity again with just those children. Tapping a leaf, or any row
 * when no full list was given, returns its name and id to the calling activity and finishes it.
 */
package com.fenvadex.android.inJobber.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvadex.android.inJobber.R;
import com.fenvadex.android.inJobber.models.Groups;
import com.fenvadex.android.inJobber.view.activity.SelectCategoryActivity;

import java.util.ArrayList;

public class SelectedCategoryItemAdapter extends RecyclerView.Adapter<SelectedCategoryItemAdapter.ViewHolder> {
    private ArrayList<Groups> models = new ArrayList<>();
    private ArrayList<Groups> models_orig = new ArrayList<>();
    private Activity ctx;

    /**
     * With this constructor models_orig stays empty, so onClick returns any tapped row directly.
     */
    public SelectedCategoryItemAdapter(Activity _ctx, ArrayList<Groups> _models) {
        models = _models;
        ctx = _ctx;
    }

    public SelectedCategoryItemAdapter(Activity _ctx,
                                       ArrayList<Groups> _models,
                                       ArrayList<Groups> _models_origins) {
        models = _models;
        models_orig = _models_origins;
        ctx = _ctx;
    }

    /**
     * Collects the direct children of a parent id. If ids 5 and 6 have parent 2, tapping group 2
     * opens a new picker with those two; with no children the group is returned as the result.
     */
    private void getChilds(int _parent_id, Groups _model) {
        ArrayList<Groups> children = new ArrayList<>();
        for (int i = 0; i < models_orig.size(); i++) {
            if (_parent_id == models_orig.get(i).getParent_id()) {
                children.add(models_orig.get(i));
                Log.d("app_log", models_orig.get(i).toString());
            }
        }
        if (children.size() != 0) {
            Intent intent = new Intent(ctx, SelectCategoryActivity.class);
            // The list goes through the Serializable overload of putExtra, so Groups must be
            // serializable.
            intent.putExtra("MODELS", children);
            intent.putExtra("MAIN_CATEGORY", _model);
            ctx.startActivityForResult(intent, SelectCategoryActivity.REQUEST_SELECTED_CATEGORY);
        } else {
            Intent intent = new Intent();
            intent.putExtra(SelectCategoryActivity.REQUEST_NAME, _model.getName());
            intent.putExtra(SelectCategoryActivity.REQUEST_MODEL_ID, _model.getId());
            intent.putExtra(SelectCategoryActivity.REQUEST_ORIG_NAME, _model.getName());
            // REQUEST_SELECTED_CATEGORY serves as the result code, and the name is sent both as
            // REQUEST_NAME and as REQUEST_ORIG_NAME.
            ctx.setResult(SelectCategoryActivity.REQUEST_SELECTED_CATEGORY, intent);
            ctx.finish();
        }
    }

    /**
     * Scans the whole flat list for any entry whose parent id matches; it is called once per bound
     * row.
     */
    private boolean isHaveChilds(int _parent_id, Groups _model) {
        for (int i = 0; i < models_orig.size(); i++) {
            if (_parent_id == models_orig.get(i).getParent_id()) {
               return true;
            }
        }
        return false;
    }


    @Override
    public SelectedCategoryItemAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_select_category, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(SelectedCategoryItemAdapter.ViewHolder holder, int position) {

        Groups model = models.get(position);
        holder.txTitle.setText(model.getName());
        // The icon marks rows that lead to a further level; INVISIBLE keeps the row layout the
        // same width.
        if (isHaveChilds(model.getId(), model)) {
            holder.icon.setVisibility(View.VISIBLE);
        } else {
            holder.icon.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return models.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements  View.OnClickListener {
        public TextView txTitle;
        public ImageView icon;

        public ViewHolder(View v) {
            super(v);
            v.setOnClickListener(this);
            txTitle = (TextView)v.findViewById(android.R.id.text1);
            icon = (ImageView)v.findViewById(android.R.id.icon);
        }

        @Override
        public void onClick(View v) {
            Log.d("app_log", "onClickRecyclerView");

            Groups model = models.get(getAdapterPosition());
            // No full list means no hierarchy can be checked, so the tapped row becomes the result
            // at once.
            if (models_orig.size() == 0) {
                Intent intent = new Intent();
                intent.putExtra(SelectCategoryActivity.REQUEST_NAME, model.getName());
                intent.putExtra(SelectCategoryActivity.REQUEST_MODEL_ID, model.getId());
                intent.putExtra(SelectCategoryActivity.REQUEST_ORIG_NAME, model.getName());
                ctx.setResult(SelectCategoryActivity.REQUEST_SELECTED_CATEGORY, intent);
                ctx.finish();
            } else {
                getChilds(model.getId(), model);
            }

        }
    }
}
