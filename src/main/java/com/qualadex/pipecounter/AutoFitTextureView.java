/*
 * Sizes a TextureView so its measured dimensions keep a width:height ratio set through
 * setAspectRatio, fitting the largest such rectangle inside the space the parent offers. Until a
 * nonzero ratio is set, it simply takes the full spec size.
 */
package com.qualadex.pipecounter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;

public class AutoFitTextureView extends TextureView {
    private int mRatioWidth = 0;
    private int mRatioHeight = 0;

    public AutoFitTextureView(Context context) {
        this(context, null);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Only the proportion matters, so 4,3 and 1600,1200 give the same layout; a zero in either
     * argument turns ratio fitting off, and requestLayout makes onMeasure run again with the new
     * values.
     */
    public void setAspectRatio(int width, int height) {
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        mRatioWidth = width;
        mRatioHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);

        if (mRatioWidth == 0 || mRatioHeight == 0) {
            setMeasuredDimension(width, height);
            return;
        }

        // Integer division truncates. With ratio 4:3 and a 1080x1920 spec, 1920*4/3 = 2560 and
        // 1080 < 2560, so the view measures 1080x810; with a 1920x1080 spec, 1080*4/3 = 1440 is
        // not above 1920, so it measures 1440x1080.
        if (width < height * mRatioWidth / mRatioHeight) {
            setMeasuredDimension(width, width * mRatioHeight / mRatioWidth);
        } else {
            setMeasuredDimension(height * mRatioWidth / mRatioHeight, height);
        }
    }
}
