package com.belribex.lolicam.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.belribex.lolicam.BannerAdapter;

/**
 * The pro screen's banner carousel: the page in the middle is drawn full size, the pages beside it
 * scaled down.
 */
public class AutoScaleViewPager extends ViewPager {
    private static final float SIDE_SCALE = 0.85f;
    private BannerAdapter baseAdapter;

    public AutoScaleViewPager(Context context) {
        this(context, null);
    }

    public AutoScaleViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBaseAdapter(BannerAdapter adapter) {
        baseAdapter = adapter;
        setPageTransformer(false, new PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                float scale = SIDE_SCALE + (1 - SIDE_SCALE) * (1 - Math.min(1, Math.abs(position)));
                page.setScaleX(scale);
                page.setScaleY(scale);
            }
        });
        setAdapter(adapter);
    }

    /** Shows the banner of the type (1..5: the intro page the screen was opened for). */
    public void setType(int type) {
        if (baseAdapter != null) {
            int index = baseAdapter.items.indexOf(type);
            if (index >= 0) {
                setCurrentItem(index, false);
            }
        }
    }
}
