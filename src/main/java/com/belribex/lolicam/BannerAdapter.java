/*
 * Builds the banner pager's pages: instantiateItem turns each position's banner type into a
 * center-cropped ImageView and adds it to the container, and destroyItem removes it again. The
 * view itself is returned as the page key, which is why isViewFromObject compares by identity.
 */
package com.belribex.lolicam;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cameras.faceycam.R;

import java.util.List;

/**
 * Pages of the pro screen's banner carousel: one picture per banner type (1..n), taken from the
 * R.array.pro_banners list.
 */
public class BannerAdapter extends PagerAdapter {
    private final Context context;
    public final List<Integer> items;

    public BannerAdapter(Context context, List<Integer> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list gives zero pages instead of failing.
        return items == null ? 0 : items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        TypedArray banners = context.getResources().obtainTypedArray(R.array.pro_banners);
        // Banner types count from 1, so type 1 reads entry 0; a type outside the array leaves the
        // page blank.
        int index = items.get(position) - 1;
        if (index >= 0 && index < banners.length()) {
            imageView.setImageDrawable(banners.getDrawable(index));
        }
        // The typed array is fetched again for each page, so it is recycled here once the drawable
        // is read.
        banners.recycle();
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
