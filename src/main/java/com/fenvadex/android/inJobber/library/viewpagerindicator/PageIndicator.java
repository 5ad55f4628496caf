/*
 * Indicator tied to a ViewPager: it gets page-change callbacks itself, can take a further
 * page-change listener, and must be told when the page set changes.
 */
package com.fenvadex.android.inJobber.library.viewpagerindicator;

import android.support.v4.view.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {
    void setViewPager(ViewPager view);

    void setViewPager(ViewPager view, int initialPosition);

    void setCurrentItem(int item);

    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

    void notifyDataSetChanged();
}
