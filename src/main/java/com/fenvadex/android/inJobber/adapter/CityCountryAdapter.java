package com.fenvadex.android.inJobber.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * List of country, region or city titles. ArrayAdapter's filter keeps the rows whose title, or a
 * word of it, starts with the search text, ignoring case.
 */
public class CityCountryAdapter extends ArrayAdapter<String> {

    public CityCountryAdapter(Context context, String[] titles) {
        // Slots left null by a row that failed to parse are skipped; the filter cannot take them.
        super(context, android.R.layout.simple_list_item_1, withoutNulls(titles));
    }

    /**
     * The city list, the last level, passes 1; its rows look the same as the others.
     */
    public CityCountryAdapter(Context context, String[] titles, int lastLevel) {
        this(context, titles);
    }

    private static ArrayList<String> withoutNulls(String[] titles) {
        ArrayList<String> list = new ArrayList<>();
        for (String title : titles) {
            if (title != null) list.add(title);
        }
        return list;
    }
}
