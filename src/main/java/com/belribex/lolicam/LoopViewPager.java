/*
 * Pages through a banner automatically. A Timer fires every 3 seconds on its own thread, and
 * LoopTask posts scrollRunnable to a Handler, so the page change runs on the thread that built the
 * pager. The runnable moves one item forward and passes the page index modulo the adapter's real
 * count to a parent AutoScrollViewPager. bindAdapter wires in a BannerPagerAdapter, opens near the
 * middle of the adapter range and starts scrolling. Touches stop the timer on press and restart it
 * on release or cancel.
 */
package com.belribex.lolicam;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.TextView;

import com.belribex.lolicam.widget.AutoScrollViewPager;

import java.util.Timer;
import java.util.TimerTask;

public final class LoopViewPager extends ViewPager {
    private int currentPosition;
    private Timer timer;
    private Runnable scrollRunnable = new Runnable() {
        @Override
        public final void run() {
            // Reads the live item on each tick, so a page the user dragged to becomes the starting
            // point. At the last adapter index it wraps to 0.
            currentPosition = getCurrentItem();
            if (currentPosition == getAdapter().getCount() - 1) {
                currentPosition = 0;
            } else {
                currentPosition++;
            }
            setCurrentItem(currentPosition);
            if (((BannerPagerAdapter) getAdapter()).getRealCount() > 1) {
                onPageSelected(currentPosition % ((BannerPagerAdapter) getAdapter()).getRealCount());
            }
        }
    };
    public boolean autoScrolling;
    /**
     * A Handler built with the default constructor binds to the Looper of the thread that
     * constructs the pager.
     */
    private LoopHandler handler = new LoopHandler();

    static final class LoopHandler extends Handler {
        private LoopHandler() {
        }
    }

    final class LoopTask extends TimerTask {
        private LoopTask() {
        }

        @Override
        public final void run() {
            handler.post(scrollRunnable);
        }
    }

    public LoopViewPager(Context context) {
        this(context, (byte) 0);
    }

    private LoopViewPager(Context context, byte b) {
        super(context, null);
    }

    public final void startAutoScroll() {
        // With one real item or none, nothing scrolls. Stopping first cancels any earlier Timer,
        // so repeated calls never leave two schedules running. A cancelled Timer cannot accept new
        // tasks, so a fresh one is created.
        if (((BannerPagerAdapter) getAdapter()).getRealCount() > 1) {
            stopAutoScroll();
            autoScrolling = true;
            if (timer == null) {
                timer = new Timer();
            }
            timer.schedule(new LoopTask(), 3000, 3000);
        }
    }

    public final void stopAutoScroll() {
        autoScrolling = false;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public static void bindAdapter(LoopViewPager loopViewPager, BannerPagerAdapter bannerPagerAdapter) {
        bannerPagerAdapter.viewPager = loopViewPager;
        bannerPagerAdapter.viewPager.setAdapter(bannerPagerAdapter);
        bannerPagerAdapter.viewPager.addOnPageChangeListener(bannerPagerAdapter);
        if (bannerPagerAdapter.items != null && bannerPagerAdapter.items.size() > 1) {
            // Opens on a multiple of the real count, so the first page shown is real item 0 and
            // there is room to swipe back. For 3 real items, 5000 % 3 = 2, so the pager opens at
            // 4998.
            bannerPagerAdapter.viewPager.setCurrentItem(5000 - (5000 % bannerPagerAdapter.getRealCount()));
            // Skipped when scrolling already runs, so rebinding does not restart the timer or
            // reset the parent's item count.
            if (!loopViewPager.autoScrolling) {
                loopViewPager.startAutoScroll();
                LoopViewPager viewPager = bannerPagerAdapter.viewPager;
                int realCount = bannerPagerAdapter.getRealCount();
                if (viewPager.getParent() instanceof AutoScrollViewPager) {
                    ((AutoScrollViewPager) viewPager.getParent()).setItemCount(realCount);
                    return;
                }
                Log.e("AutoViewPager", "parent view not be AutoScrollViewPager");
            }
        }
    }

    public final TextView getSubTitle() {
        if (getParent() instanceof AutoScrollViewPager) {
            return ((AutoScrollViewPager) getParent()).getSubTitle();
        }
        return null;
    }

    /**
     * Takes the real item index, not the adapter position.
     */
    public final void onPageSelected(int i) {
        if (getParent() != null && (getParent() instanceof AutoScrollViewPager)) {
            ((AutoScrollViewPager) getParent()).onPageChanged(i);
        }
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            // Auto-scroll pauses as soon as a touch begins, even if a child takes the gesture.
            // When the child keeps it, its ACTION_UP or ACTION_CANCEL passes here only, and
            // scrolling restarts.
            case MotionEvent.ACTION_DOWN:
                stopAutoScroll();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                startAutoScroll();
                break;
        }
        return super.onInterceptTouchEvent(motionEvent);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            // Scrolling restarts with a fresh 3-second delay.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                startAutoScroll();
                break;
        }
        return super.onTouchEvent(motionEvent);
    }
}
