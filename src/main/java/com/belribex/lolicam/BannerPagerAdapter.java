/*
 * A ViewPager banner adapter loops over a list of items by reporting a large page count and
 * mapping each page back with position modulo the real item count. It builds one rounded,
 * width-based page per position, and subclasses load the image for each item. A click stops the
 * pager's auto-scroll, hands the mapped item to the listener, then restarts auto-scroll. The
 * viewPager field must be set before pages are created or selected, because both instantiateItem
 * and onPageSelected call it.
 */
package com.belribex.lolicam;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.cameras.faceycam.R;
import com.facebook.drawee.view.SimpleDraweeView;
import com.belribex.lolicam.widget.RoundFrameLayout;

import java.util.ArrayList;
import java.util.List;

public abstract class BannerPagerAdapter<T> extends PagerAdapter implements ViewPager.OnPageChangeListener {
    public LoopViewPager viewPager;
    public List<T> items = new ArrayList<>();
    private Context context;
    ItemSelectListener itemSelectListener;

    public BannerPagerAdapter(Context context, List<T> list, ItemSelectListener listener) {
        this.context = context;
        this.items = list;
        this.itemSelectListener = listener;
    }

    // More than one item reports a large count so the banner can loop
    @Override
    public final int getCount() {
        // A null or empty list gives 0 pages, one item gives 1, and two or more give 10000. For
        // example, with 3 items, page 7 shows item 7 % 3 = 1.
        if (items != null && items.size() != 0) {
            return items != null && items.size() != 1 ? 10000 : 1;
        } else {
            return 0;
        }
    }

    /**
     * This is the divisor for every modulo mapping. It is 0 only when getCount is also 0, so no
     * pages exist that would divide by it.
     */
    public final int getRealCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object objects) {
        View view = (View) objects;
        container.removeView(view);
    }

    @Override
    public final Object instantiateItem(ViewGroup container, final int position) {
        View view = LayoutInflater.from(this.context).inflate(R.layout.c3, container, false);
        RoundFrameLayout roundCornerLayout = (RoundFrameLayout) view.findViewById(R.id.di);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) roundCornerLayout.getLayoutParams();

        int horizontalMargin = DensityUtil.dpToPx(this.context, this.context.getResources().getInteger(R.integer.a2));

        WindowManager wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        int screenWidth = wm.getDefaultDisplay().getWidth();

        // The page is square at screen width minus both margins, then the height is scaled by
        // 237/320. For example, a 1080 px screen with a 40 px margin gives a width of 1000 and a
        // height of 1000 * 237 / 320 = 740, using integer division.
        layoutParams.height = layoutParams.width = screenWidth - horizontalMargin * 2;
        layoutParams.height = layoutParams.height * 237 / 320;
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        roundCornerLayout.setLayoutParams(layoutParams);
        bindImage((SimpleDraweeView) view.findViewById(R.id.ga), items.get(position % getRealCount()));

        container.addView(view);
        if (viewPager.getSubTitle() != null) {
            if (position == 0) {
                viewPager.getSubTitle();
                T t = items.get(getRealCount() - 1);
            } else {
                viewPager.getSubTitle();
                T t = items.get((position - 1) % getRealCount());
            }
        }
        // The listener receives the same mapped item that the page displays. Auto-scroll is paused
        // for the duration of the callback.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View clickedView) {
                viewPager.stopAutoScroll();

                if (itemSelectListener != null) {
                    itemSelectListener.onItemSelected(items.get(position % getRealCount()));
                }

                viewPager.startAutoScroll();
            }
        });
        return view;
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public final void onPageScrolled(int position, float offset, int offsetPixels) {

    }

    @Override
    public final void onPageSelected(int position) {
        // The pager is given the real item index rather than the looping page number, for example
        // page 10 with 3 items gives 1.
        viewPager.onPageSelected(position % getRealCount());
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    public interface ItemSelectListener<T> {
        void onItemSelected(T item);
    }

    public abstract void bindImage(SimpleDraweeView icon, T item);
}
