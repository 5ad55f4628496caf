// Stand-in for the Google Play services GoogleApiClient: only the connection-failure listener
// that screens implement; the stand-in never connects.
package com.google.android.gms.common.api;

import com.google.android.gms.common.ConnectionResult;

public abstract class GoogleApiClient {

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult connectionResult);
    }
}
