/*
 * Supplies the two pages of a tabbed pager, an inbox fragment and an outbox fragment each obtained
 * through its getInstance method, with tab titles read from string resources through the stored
 * context.
 */
package com.fenvadex.android.inJobber.adapter.request;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.fenvadex.android.inJobber.R;
import com.fenvadex.android.inJobber.view.fragments.RequestInBoxFragment;
import com.fenvadex.android.inJobber.view.fragments.RequestOutBoxFragment;

public class RequestSlidingTabLayoutAdapter extends FragmentStatePagerAdapter{

    final int PAGE_COUNT = 2;
    private int tabTitles[] = new int[] { R.string.request_inbox, R.string.request_outbox };
    private Context context;

    public RequestSlidingTabLayoutAdapter(FragmentManager fm, Context context)
    {
        super(fm);
        this.context = context;

    }

    // метод, возвращающий количество страниц
    @Override
    public int getCount() {

        return PAGE_COUNT;
    }

    // Возвращает фрагмент соответствующий page
    @Override
    public Fragment getItem(int position)
    {
        // Only position 0 yields the inbox; every other position yields the outbox.
        return position == 0? RequestInBoxFragment.getInstance() : RequestOutBoxFragment.getInstance();

    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The position indexes tabTitles directly, so it must be 0 or 1.
        return context.getString(tabTitles[position]);
    }

}
