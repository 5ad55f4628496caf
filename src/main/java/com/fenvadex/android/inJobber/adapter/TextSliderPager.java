/*
 * Pages through a list of texts, creating a FragmentTextSlide for each entry; the list is kept by
 * reference and the page count is read from its current size.
 */
package com.fenvadex.android.inJobber.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.fenvadex.android.inJobber.view.fragments.FragmentTextSlide;

import java.util.ArrayList;

/**
 * TextSlider adapter
 */
public class TextSliderPager extends FragmentStatePagerAdapter{
    private ArrayList<String> texts;

    public TextSliderPager(FragmentManager fragmentManager, ArrayList<String> array) {
        super(fragmentManager);
        texts = array;
    }

    @Override
    public Fragment getItem(int position) {
        // Each page receives only the string at its position.
        return FragmentTextSlide.newInstance(texts.get(position));
    }

    @Override
    public int getCount() {
        return texts.size();
    }
}
