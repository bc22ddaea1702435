/*
 * Hosts the drawing surface: it inflates the layout, finds ScrawlView, turns scrawling on and
 * relays the view's undo and redo availability changes to listener.
 */
package com.belribex.lolicam;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cameras.faceycam.R;
import com.belribex.lolicam.brush.ScrawlView;

public class ScrawlViewFragment extends BaseFragment {
    public interface ScrawlStateListener {
        void onUndoStateChanged(boolean enabled);
        void onRedoStateChanged(boolean enabled);
    }

    public static ScrawlViewFragment newInstance() {
        ScrawlViewFragment fragment = new ScrawlViewFragment();
        return fragment;
    }

    ScrawlView scrawlView;
    ScrawlStateListener listener;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.bf, container, false);
        scrawlView = (ScrawlView) view.findViewById(R.id.k5);
        setScrawlFlag(true);
        if (scrawlView != null) {
            // The listener field is read on each change, so a listener set after creation still
            // gets the events.
            ScrawlView.Callback viewCallback = new ScrawlView.Callback() {
                @Override
                public final void onUndoStateChanged(boolean enabled) {
                    if (listener != null) {
                        listener.onUndoStateChanged(enabled);
                    }
                }

                @Override
                public final void onRedoStateChanged(boolean enabled) {
                    if (listener != null) {
                        listener.onRedoStateChanged(enabled);
                    }
                }
            };
            scrawlView.setCallback(viewCallback);
        }
        return view;
    }

    /**
     * Writes the view's field directly, so scrawlView must already have been found by
     * onCreateView.
     */
    public final void setScrawlFlag(boolean enabled) {
        scrawlView.scrawlEnabled = enabled;
    }
}
