/*
 * Adapter contract that gives a page count and an icon resource id for each page index.
 */
package com.fenvadex.android.inJobber.library.viewpagerindicator;

public interface IconPagerAdapter {
	int getCount();
	
	int getIconResId(int index);
}
