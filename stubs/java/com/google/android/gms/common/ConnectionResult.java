// Stand-in for the Google Play services ConnectionResult: the (here unused) outcome of a failed
// GoogleApiClient connection.
package com.google.android.gms.common;

public class ConnectionResult {
}
