/*
 * Shows a full-screen image slider with one slide for each URL in the ARRAY_IMAGE extra, opening
 * at CLICKED_IMAGE_POSITION. ANIMATE_SCROLL, true by default, chooses between automatic cycling
 * every 4000 ms and a stopped slider with a 100000 ms duration. A tap on a slide does nothing. The
 * close button or the Up arrow ends the screen.
 */
package com.fenvadex.android.inJobber.view.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.fenvadex.android.inJobber.R;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.TextSliderView;

public class FullScreenActivity extends AppCompatActivity implements BaseSliderView.OnSliderClickListener{

    private boolean animateScroll = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen);

        Intent intent = getIntent();
        String[] img_urls_array = intent.getStringArrayExtra("ARRAY_IMAGE");
        int position = intent.getIntExtra("CLICKED_IMAGE_POSITION",0);
        animateScroll = intent.getBooleanExtra("ANIMATE_SCROLL",true);

        // The check is strictly greater, so only API levels above Lollipop get the black status
        // bar. Setting the status bar colour needs FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, and the
        // translucent flag has to be cleared first.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP){
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.black));
        }

        SliderLayout mDemoSlider = (SliderLayout) findViewById(R.id.fragment_full_screen_gallerey_viewPager);
        if (!animateScroll)
            mDemoSlider.stopAutoCycle();

        // With animation off, the long duration keeps a slide on screen while the user swipes by
        // hand.
        mDemoSlider.setDuration(animateScroll ? 4000 : 100000);
        mDemoSlider.setPresetTransformer(SliderLayout.Transformer.Default);
        mDemoSlider.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);


        // Each slide gets a 1-based caption in its bundle. For example, the third URL (i = 2) gets
        // "Фото 3".
        for (int i = 0; i < img_urls_array.length; i++) {
            TextSliderView textSliderView = new TextSliderView(this);
            textSliderView
                    .image(img_urls_array[i])
                    .setScaleType(BaseSliderView.ScaleType.FitCenterCrop)
                    .setOnSliderClickListener(this);
            textSliderView.bundle(new Bundle());
            textSliderView.getBundle().putString("extra", "Фото " + (i + 1));
            mDemoSlider.addSlider(textSliderView);
        }
        // Only a non-zero position is passed to the slider.
        if (position != 0)
            mDemoSlider.setCurrentPosition(position);
    }

    @Override
    public void onSliderClick(BaseSliderView slider) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isSelected = false;
        if (item.getItemId() == android.R.id.home){
            onBackPressed();
            isSelected = true;
        }
        return isSelected;
    }

    /**
     * Its View parameter matches the signature Android uses for onClick handlers declared in
     * layout XML.
     */
    public void onClickClose(View view) {
        finish();
    }
}
