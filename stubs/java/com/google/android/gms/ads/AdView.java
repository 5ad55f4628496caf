// Stand-in for the Google Mobile Ads AdView: an empty FrameLayout, inflatable from XML, that loads
// no ad. It reads no attributes, so layouts need no ads:adSize / ads:adUnitId.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
        Log.d("ads", "AdView stand-in: no ad loaded");
    }
}
