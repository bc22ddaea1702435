package com.belribex.lolicam;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;

/**
 * The frames of a frame animation, each with its duration in ms, and whether it plays once.
 */
public class FrameAnimationData {
    public final Drawable[] frames;
    public final int[] durations;
    public final boolean oneShot;

    /** Frames from drawable resources; the animation loops. */
    public FrameAnimationData(Context context, int[] drawableIds, int[] durationsMs) {
        frames = new Drawable[drawableIds.length];
        for (int i = 0; i < drawableIds.length; i++) {
            frames[i] = context.getResources().getDrawable(drawableIds[i]);
        }
        durations = durationsMs.clone();
        oneShot = false;
    }

    /**
     * Frames of an animation-list drawable, with its durations and oneshot flag. Any other
     * drawable is one frame shown once.
     */
    public FrameAnimationData(Context context, int animationRes) {
        Drawable drawable = context.getResources().getDrawable(animationRes);
        if (drawable instanceof AnimationDrawable) {
            AnimationDrawable animation = (AnimationDrawable) drawable;
            int count = animation.getNumberOfFrames();
            frames = new Drawable[count];
            durations = new int[count];
            for (int i = 0; i < count; i++) {
                frames[i] = animation.getFrame(i);
                durations[i] = animation.getDuration(i);
            }
            oneShot = animation.isOneShot();
        } else {
            frames = new Drawable[]{drawable};
            durations = new int[]{0};
            oneShot = true;
        }
    }
}
