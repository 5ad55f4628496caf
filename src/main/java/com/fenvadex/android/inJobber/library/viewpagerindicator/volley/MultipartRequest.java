/*
 * Volley request that carries a caller-supplied parameter map and keeps a response listener that
 * callers can read back. The error listener goes to the base Request, which handles failures. The
 * parameter map is stored as given and returned as the request's parameters.
 */
package com.fenvadex.android.inJobber.library.viewpagerindicator.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

public class MultipartRequest extends Request<String> {
    private Map<String, String> params;
    private Response.Listener<String> listener;

    public MultipartRequest(int method, String url, HashMap<String, String> params,
                            Response.Listener<String> responseListener,
                            Response.ErrorListener listener) {
        super(method, url, listener);
        this.params = params;
        this.listener = responseListener;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        return null;
    }

    @Override
    protected void deliverResponse(String response) {

    }

    /**
     * Volley reads this map when it builds a body for methods that send one. The map passed to the
     * constructor is returned as is.
     */
    @Override
    public Map<String, String> getParams() {
        return params;
    }

    public Response.Listener<String> getListener() {
        return listener;
    }
}
