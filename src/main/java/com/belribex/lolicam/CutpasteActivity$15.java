package com.belribex.lolicam;

/**
 * Holds only the activity reference and defines no callbacks.
 */
final class CutpasteActivity$15 {
    final CutpasteActivity activity;

    CutpasteActivity$15(CutpasteActivity activity) {
        this.activity = activity;
    }
}
