/*
 * Shows one image resource as a slide. newInstance stores the resource id in the arguments under
 * "IMAGE_ID", onCreate reads it back, and onCreateView inflates the slide layout, sets the image
 * and hides its progress bar.
 */
package com.fenvadex.android.inJobber.view.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.fenvadex.android.inJobber.R;

@SuppressWarnings("ConstantConditions")
public class FragmentImageSlide extends Fragment {
	/**
	 * Set in onCreate, which the fragment lifecycle runs before onCreateView reads it.
	 */
	private int imageResourceID;
	private ProgressBar progressBar;
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Expects the fragment to come from newInstance, the only code shown that sets the
		// arguments.
		imageResourceID = getArguments().getInt("IMAGE_ID");
	}
	
	@Nullable @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View swipeView = inflater.inflate(R.layout.image_slider_layout, container, false);
		ImageView imageView = (ImageView) swipeView.findViewById(R.id.nav_header_img_profile);
		imageView.setImageResource(imageResourceID);
		progressBar = (ProgressBar) swipeView.findViewById(R.id.image_slide_progressBar);
		// The image above is already set from a resource, so no loading state is shown.
		progressBar.setVisibility(View.GONE);
		return swipeView;
	}
	
	/******
	 * Нужно использовать для создавания фрагмента
	 */
	public static FragmentImageSlide newInstance(int imgId) {
		FragmentImageSlide swipeFragment = new FragmentImageSlide();
		Bundle bundle = new Bundle();
		// The key must match the one read in onCreate.
		bundle.putInt("IMAGE_ID", imgId);
		swipeFragment.setArguments(bundle);
		return swipeFragment;
	}
	
}
