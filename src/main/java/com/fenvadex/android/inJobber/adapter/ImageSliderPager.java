/*
 * Pages through drawable images, creating one FragmentImageSlide per resource id in the array
 * given to the constructor; the page count is the array length.
 */
package com.fenvadex.android.inJobber.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.fenvadex.android.inJobber.view.fragments.FragmentImageSlide;

import java.util.ArrayList;

/**
 * ImageSlider adapter
 */
public class ImageSliderPager extends FragmentStatePagerAdapter {
    private int[] imageResourceArray;
    private ArrayList<String> urlImage;

    public ImageSliderPager(FragmentManager fragmentManager, int[] array) {
        super(fragmentManager);
        imageResourceArray = array;
    }

    @Override
    public Fragment getItem(int position) {
        // Each page receives only the resource id at its position.
        return FragmentImageSlide.newInstance(imageResourceArray[position]);
    }

    @Override
    public int getCount() {
        return imageResourceArray.length;
    }
}
