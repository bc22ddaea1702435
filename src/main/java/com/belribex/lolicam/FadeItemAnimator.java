package com.belribex.lolicam;

import android.support.v7.widget.DefaultItemAnimator;

/**
 * Item animator of the sticker store grid: stickers fade in as a category fills and fade out when
 * removed (DefaultItemAnimator's alpha animations).
 */
public class FadeItemAnimator extends DefaultItemAnimator {
}
