/*
 * Shows one string as a text slide. newInstance puts it into the arguments under "CONTENT",
 * onCreate reads it back, and onCreateView sets it on the TextView of the inflated item layout.
 */
package com.fenvadex.android.inJobber.view.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvadex.android.inJobber.R;

public class FragmentTextSlide extends Fragment {
	private String content;
	
	@Override public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments are kept by the framework across recreation, so the same text comes back after
		// a configuration change.
		content = getArguments().getString("CONTENT");
	}
	
	@Nullable @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View swipeView = inflater.inflate(R.layout.custom_item_2, container, false);
		TextView txText = (TextView) swipeView.findViewById(R.id.custom_item_2_tx);
		// A missing key gives null here, which the TextView shows as empty text.
		txText.setText(content);
		return swipeView;
	}
	
	public static FragmentTextSlide newInstance(String content) {
		FragmentTextSlide swipeFragment = new FragmentTextSlide();
		Bundle bundle = new Bundle();
		// The content is stored under "CONTENT" and shown as plain text, not loaded as an
		// image.
		bundle.putString("CONTENT", content);
		swipeFragment.setArguments(bundle);
		return swipeFragment;
	}
}
