/*
 * Feeds a list of Groups to a Spinner. The closed spinner shows the selected group's name centred.
 * The open drop-down shows each name in black 16sp text on a divider background. Names of groups
 * whose id is not a key in maps are shown with an arrow prefix, so only mapped groups appear as
 * top-level entries.
 */
package com.fenvadex.android.inJobber.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenvadex.android.inJobber.R;
import com.fenvadex.android.inJobber.models.Groups;

import java.util.ArrayList;
import java.util.HashMap;

public class CategorySpinnerListAdapter extends ArrayAdapter<Groups> {

    private LayoutInflater inflater;
    private ArrayList<Groups> models;
    private Context context;
    private Groups model;
    private HashMap<Integer,String> maps;

    public CategorySpinnerListAdapter(Context context, int resource, ArrayList<Groups> models, HashMap<Integer, String> maps) {
        // No items are passed to the superclass, which is why getCount and getItem are overridden
        // to read from models.
        super(context, resource);
        this.context = context;
        this.models = models;
        this.maps = maps;

        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return models.size();
    }

    @Override
    public Groups getItem(int position) {
        return models.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions in models.
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new view is inflated on every call and convertView is not reused.
        View view = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        TextView tx = (TextView) view.findViewById(android.R.id.text1);
        tx.setText(getItem(position).getName());
        tx.setGravity(Gravity.CENTER);
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Overwritten on every drop-down call; it only holds the entry being built.
        model = models.get(position);

        View view = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        TextView tx = (TextView) view.findViewById(android.R.id.text1);
        view.setBackgroundResource(R.drawable.border_divider);

        tx.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tx.setGravity(Gravity.CENTER_VERTICAL);
        tx.setTextColor(Color.BLACK);

        // groups missing from maps are shown as nested entries
        if (!maps.containsKey(model.getId())) {
            // For example, with maps holding only key 1, a group with id 5 is shown as " -> "
            // followed by its name, while group 1 shows its plain name.
            tx.setText(" -> " + model.getName());
        } else {
            tx.setText(model.getName());
        }

        return view;
    }
}
