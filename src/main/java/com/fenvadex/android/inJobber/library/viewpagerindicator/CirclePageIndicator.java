/*
 * Draws one circle per page of the bound ViewPager and moves a filled marker between them as the
 * pager scrolls. setViewPager registers this view as the pager's page-change listener, so the
 * pager's scroll callbacks update currentPage and pageOffset, and onDraw reads them. The number of
 * circles comes from the pager's adapter each time, both in onMeasure and in onDraw. Call
 * notifyDataSetChanged after the adapter's count changes, because the width depends on it. A
 * listener set with setOnPageChangeListener gets every pager callback passed on after the
 * indicator has handled it.
 */
package com.fenvadex.android.inJobber.library.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * One circle per page of the bound ViewPager, in a centred row. Every circle is filled with the
 * page colour and outlined with the stroke colour; a circle in the fill colour follows the
 * current page while the pager scrolls.
 */
public class CirclePageIndicator extends View implements PageIndicator {

    /**
     * Defaults from the constructor: a transparent page fill, so only the outlines show, a light
     * grey 1dp outline and a white marker.
     */
    private final Paint paintPage = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float radius;
    private ViewPager viewPager;
    /**
     * The pager holds this view as its own listener, so any other listener is kept here and called
     * from each callback.
     */
    private ViewPager.OnPageChangeListener listener;
    private int currentPage;
    private float pageOffset;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = getResources().getDisplayMetrics().density;
        // The radius is 4dp, for example 8px at density 2.
        radius = 4 * density;
        paintPage.setStyle(Paint.Style.FILL);
        paintPage.setColor(Color.TRANSPARENT);
        paintStroke.setStyle(Paint.Style.STROKE);
        paintStroke.setStrokeWidth(density);
        paintStroke.setColor(Color.LTGRAY);
        paintFill.setStyle(Paint.Style.FILL);
        paintFill.setColor(Color.WHITE);
    }

    public void setFillColor(int fillColor) {
        paintFill.setColor(fillColor);
        invalidate();
    }

    public void setStrokeColor(int strokeColor) {
        paintStroke.setColor(strokeColor);
        invalidate();
    }

    public void setPageColor(int pageColor) {
        paintPage.setColor(pageColor);
        invalidate();
    }

    @Override
    public void setViewPager(ViewPager view) {
        // Returns early for the same pager, so this view is not added twice as its listener. The
        // given pager must not be null, because it is dereferenced below.
        if (viewPager == view) return;
        // Unhooks the previous pager, so it no longer moves this indicator.
        if (viewPager != null) viewPager.removeOnPageChangeListener(this);
        viewPager = view;
        viewPager.addOnPageChangeListener(this);
        currentPage = viewPager.getCurrentItem();
        // A new pager can have a different page count, so the width is measured again.
        requestLayout();
        invalidate();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    @Override
    public void setCurrentItem(int item) {
        // Call setViewPager first; viewPager is dereferenced here.
        viewPager.setCurrentItem(item);
        currentPage = item;
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
        // The circle count is read again from the adapter in onMeasure and onDraw.
        requestLayout();
        invalidate();
    }

    private int getCount() {
        // Without a pager or adapter the count is 0: onMeasure gives only padding plus 1, and
        // onDraw draws nothing.
        if (viewPager == null || viewPager.getAdapter() == null) return 0;
        return viewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getCount();
        // Circles are 2 radii wide with 1 radius between them.
        int width = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * radius + Math.max(0, count - 1) * radius + 1);
        // The outline width is added to the height. For example, a radius of 8 and a stroke of 2
        // give 16 + 2 + 1 = 19px plus padding.
        int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * radius + paintStroke.getStrokeWidth() + 1);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getCount();
        if (count == 0) return;
        float step = 3 * radius;
        // Centres the row horizontally. With 3 circles, a radius of 8 (step 24), a width of 65 and
        // no padding, the first circle is at (65 - 48) / 2 = 8.5.
        float firstX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - (count - 1) * step) / 2f;
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        // Shrinking the radius by half the stroke keeps the outline inside the radius, for example
        // 8 - 1 = 7.
        float strokeRadius = radius - paintStroke.getStrokeWidth() / 2f;
        for (int i = 0; i < count; i++) {
            float x = firstX + i * step;
            canvas.drawCircle(x, y, strokeRadius, paintPage);
            canvas.drawCircle(x, y, strokeRadius, paintStroke);
        }
        // The marker slides with the scroll. On page 1 with an offset of 0.5 it sits at 8.5 + 1.5
        // * 24 = 44.5, halfway between the second and third circles.
        canvas.drawCircle(firstX + (currentPage + pageOffset) * step, y, radius, paintFill);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // position is the page at the left edge, and positionOffset runs from 0 to 1 towards the
        // next page.
        currentPage = position;
        pageOffset = positionOffset;
        invalidate();
        if (listener != null) listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        // Set here too, so the indicator follows setCurrentItem without a scroll.
        currentPage = position;
        pageOffset = 0;
        invalidate();
        if (listener != null) listener.onPageSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) listener.onPageScrollStateChanged(state);
    }
}
