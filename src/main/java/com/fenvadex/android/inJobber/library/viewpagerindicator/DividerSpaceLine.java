/*
 * Adds a vertical gap below every row of a RecyclerView except the last, and in the density-aware
 * constructor also draws a horizontal line inside that gap. getItemOffsets reserves space +
 * lineHeight pixels, and onDraw paints the line in that reserved area. With the pixel constructor,
 * lineHeight stays 0 and paint stays null, so only space is reserved and nothing is drawn.
 */
package com.fenvadex.android.inJobber.library.viewpagerindicator;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Space between the rows of a vertical list. DividerSpaceLine(space) leaves space pixels;
 * DividerSpaceLine(res, space) leaves space dp and draws a thin line in the middle of the gap.
 * Nothing is added below the last row.
 */
public class DividerSpaceLine extends RecyclerView.ItemDecoration {

    private int space;
    private int lineHeight = 0;
    private Paint paint;

    public DividerSpaceLine(int space) {
        this.space = space;
    }

    public DividerSpaceLine(Resources res, int space) {
        float density = res.getDisplayMetrics().density;
        // For example, at density 2, a space of 8dp becomes 16px and the line is 2px thick, so
        // each gap is 18px.
        this.space = Math.round(space * density);
        this.lineHeight = Math.max(1, Math.round(density));
        paint = new Paint();
        paint.setColor(Color.parseColor("#D7D7D7"));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Only rows before the last adapter position get the bottom offset. The last row gets
        // none.
        if (parent.getChildAdapterPosition(view) < state.getItemCount() - 1) {
            outRect.set(0, 0, 0, space + lineHeight);
        } else {
            outRect.set(0, 0, 0, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // In the pixel-only constructor paint is null, so there is no line to draw.
        if (paint == null) return;
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (parent.getChildAdapterPosition(child) >= state.getItemCount() - 1) continue;
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The line starts half the space below the row, for example 8px down a 16px gap.
            // Adding translationY makes the line follow rows while they animate.
            int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY()) + space / 2;
            c.drawRect(left, top, right, top + lineHeight, paint);
        }
    }
}
