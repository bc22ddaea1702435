package com.belribex.lolicam;

/**
 * Forwards scrawl undo and redo availability to the fragment listener. It is dropped when no
 * listener is set.
 */
final class CutpasteEditFragment$7 implements ScrawlViewFragment.ScrawlStateListener {
    final CutpasteEditFragment fragment;
    CutpasteEditFragment$7(CutpasteEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onUndoStateChanged(boolean enabled) {
        if (fragment.listener != null) {
            fragment.listener.onUndoStateChanged(enabled);
        }

    }

    @Override
    public final void onRedoStateChanged(boolean enabled) {
        if (fragment.listener != null) {
            fragment.listener.onRedoStateChanged(enabled);
        }

    }
}
