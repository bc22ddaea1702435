package com.belribex.lolicam;

import com.belribex.lolicam.entity.TuleEdtData;

final class CutpasteEditFragment$8 implements Runnable {
    final CutpasteEditFragment fragment;
    final TuleEdtData.SvgInfo info;

    CutpasteEditFragment$8(CutpasteEditFragment fragment, TuleEdtData.SvgInfo info) {
        this.fragment = fragment;
        this.info = info;
    }

    @Override
    public final void run() {
        // Skipped once detached. svgFile is read when this runs, not when the task was created.
        if (fragment.getActivity() != null) {
            CutpasteEditFragment.applySvgInfo(fragment,fragment.svgFile, info);
        }
    }
}
