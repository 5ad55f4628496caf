/*
 * Fills the navigation drawer rows by pairing each string id with the drawable at the same index.
 * Only row 1 also shows a numeric counter. getCountRequest fetches a JSON list for the current
 * user, counts entries whose status is 0, and hands the count to setIndicator. setIndicator stores
 * the count in private shared preferences and redraws the list.
 */
package com.fenvadex.android.inJobber.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.fenvadex.android.inJobber.R;
import com.fenvadex.android.inJobber.controller.UserController;
import com.fenvadex.android.inJobber.utils.MyApp;
import com.fenvadex.android.inJobber.utils.MyRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NavMenuAdapter extends ArrayAdapter {
    /**
     * Parallel arrays: index i of this array and intDrawable together describe row i, and getCount
     * rejects them if their lengths differ.
     */
    private int[] stringIds = {
            R.string.nav_menu_1,
            R.string.nav_menu_2,
            R.string.nav_menu_4,
            R.string.nav_menu_5};

    private int[] intDrawable = {
            R.drawable.ic_svg_search,
            R.drawable.ic_svg_obv_all,
            R.drawable.ic_svg_add_obv,
            R.drawable.ic_svg_settings
    };

    /**
     * Counter value shown on row 1 only; it is set through setIndicator.
     */
    private int indicator = 0;

    private LayoutInflater inflater;
    private Context context;


    public NavMenuAdapter(Context context) {
        super(context, 0);
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Returns a pair of string resource id and drawable id for the row.
     */
    @Override
    public int[] getItem(int position) {
        return new int[]{stringIds[position], intDrawable[position]};
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    static class ViewHolder {
        public ImageView imgIcon;
        public TextView txTitle;
        public TextView txIndicator;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.nav_menu_adapter, null, false);
            viewHolder.imgIcon = (ImageView) convertView.findViewById(R.id.nav_menu_img_icon);
            viewHolder.txTitle = (TextView) convertView.findViewById(R.id.nav_menu_tx_title);
            viewHolder.txIndicator = (TextView) convertView.findViewById(R.id.nav_menu_indicator);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.imgIcon.setImageResource(getItem(position)[1]);
        viewHolder.txTitle.setText(context.getString(getItem(position)[0]));
        // Recycled views may come back hidden, so row 1 sets VISIBLE explicitly and every other
        // row hides the counter.
        if (position != 1)
            viewHolder.txIndicator.setVisibility(View.GONE);
        else {
            viewHolder.txIndicator.setVisibility(View.VISIBLE);
            viewHolder.txIndicator.setText(getIndicator() + "");
        }
        return convertView;
    }

    @Override
    public int getCount() {
        // Unequal array lengths throw a NullPointerException rather than letting getItem run past
        // the shorter array.
        if (stringIds.length != intDrawable.length)
            throw new NullPointerException("Массивный размер не одинаковый");
        return stringIds.length;
    }

    public void setIndicator(int indicator) {
        this.indicator = indicator;
        // The count is also saved under a fixed key in private preferences; apply writes in the
        // background.
        context.getSharedPreferences("A1B2C3s21Xl91_lK", Context.MODE_PRIVATE).edit().putInt("PUSH_REQUEST_NOTIFI", indicator).apply();
        notifyDataSetChanged();
        notifyDataSetInvalidated();
    }

    public int getIndicator() {
        return indicator;
    }

    private String _temp_url;
    private int _int_temp = 0;
    private JSONObject jsonObject = null;
    /**
     * Requires a logged-in user in UserController, since the user id is part of the URL.
     */
    public void getCountRequest() {
        _temp_url = new MyRequest()
                .add("action", 28)
                .add("user_id", UserController.getInstance().getUser().getId())
                .build();
        Log.d("app_log", _temp_url);

        JsonArrayRequest countRequest = new JsonArrayRequest(Request.Method.GET, _temp_url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                int count = 0;
                for (int i = 0; i < response.length(); i++) {
                    try {
                        // Each element is read as an array whose second item is an object with a
                        // status field. Elements of another shape throw JSONException and are
                        // skipped. Statuses 0, 1, 0 yield a count of 2.
                        jsonObject = response.getJSONArray(i).getJSONObject(1);
                        if (jsonObject.getInt("status") == 0) {
                            count++;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                Log.e("app_log", "REQUEST_SIZE" + response.length());
                // The counter is replaced, not added to, on each successful response.
                setIndicator(count);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {}
        });

        MyApp.getRequestQueue().add(countRequest);
    }
}
