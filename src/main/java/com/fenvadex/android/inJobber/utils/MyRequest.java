package com.fenvadex.android.inJobber.utils;

import com.fenvadex.android.inJobber.R;

/**
 * Builds a GET url for the server: the address from R.string.server_address, then "?k=v&k=v" in
 * the order the parameters were added. Values are written as given; callers encode free text.
 */
public class MyRequest {

    private StringBuilder params = new StringBuilder();

    public MyRequest() {
    }

    public MyRequest add(String key, Object value) {
        params.append(params.length() == 0 ? "?" : "&")
                .append(key)
                .append("=")
                .append(String.valueOf(value));
        return this;
    }

    public String build() {
        return MyApp.getAppContext().getString(R.string.server_address) + params.toString();
    }
}
