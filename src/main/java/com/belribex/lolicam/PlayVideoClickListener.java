/*
 * Plays the fragment's current file in its texture view when tapped. The first tap creates the
 * fragment's PlaylistPlayer in repeat-all mode and strips its screen-on and lock holds. Every tap
 * then rebinds the view and sets a one-item playlist from filePath. It installs listeners that
 * hide the play icon and mask once frames render and show them again on pause or stop, then plays.
 */
package com.belribex.lolicam;

import android.view.View;

final class PlayVideoClickListener implements View.OnClickListener {
    final GifPreviewFragment fragment;

    PlayVideoClickListener(GifPreviewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        // playIcon and filePath are captured at tap time; the listeners below use this playIcon
        // but read videoMask live from the fragment.
        final View playIcon = this.fragment.playIcon;
        final String filePath = this.fragment.filePath;
        // The player is made once and reused; the fragment stops it on pause or hide and releases
        // it on destroy.
        if (this.fragment.videoPlayer == null) {
            this.fragment.videoPlayer = new PlaylistPlayer(this.fragment.getHostActivity(), "VideoPlayer");
            this.fragment.videoPlayer.setPlayMode(PlaylistPlayer.PlayMode.ALL_REPEAT);
            // keep the screen free and drop any held locks
            PlaylistPlayer player = this.fragment.videoPlayer;
            if (player.attached) {
                player.attached = false;
                player.updateKeepScreenOn();
            }
            if (player.wakeLock != null) {
                if (player.wakeLock.isHeld()) {
                    player.wakeLock.release();
                }
                // Nulling each lock after release means later checks find nothing to release.
                player.wakeLock = null;
            }
            if (player.wifiLock != null) {
                if (player.wifiLock.isHeld()) {
                    player.wifiLock.release();
                }
                player.wifiLock = null;
            }
        }
        this.fragment.videoPlayer.setTextureViewDisplay(this.fragment.shareTextureView);
        // Replacing the playlist on each tap picks up a changed filePath.
        this.fragment.videoPlayer.setPlaylist(new PlaylistPlayer.MediaSource[]{new PlaylistPlayer.MediaSource(filePath)});
        this.fragment.videoPlayer.renderingListener = new PlaylistPlayer.RenderingListener() {
            @Override
            public final void onRenderingStart() {
                if (playIcon != null) {
                    playIcon.setVisibility(View.INVISIBLE);
                }
                if (fragment.videoMask != null) {
                    fragment.videoMask.setVisibility(View.INVISIBLE);
                }
            }
        };
        this.fragment.videoPlayer.stateListener = new PlaylistPlayer.StateListener() {
            @Override
            public final void onPause() {
                if (playIcon != null) {
                    playIcon.setVisibility(View.VISIBLE);
                }
                if (fragment.videoMask != null) {
                    fragment.videoMask.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public final void onStop() {
                if (playIcon != null) {
                    playIcon.setVisibility(View.VISIBLE);
                }
                if (fragment.videoMask != null) {
                    fragment.videoMask.setVisibility(View.VISIBLE);
                }
            }
        };
        // Starts at index 0, the only entry, and repeat-all mode loops it.
        this.fragment.videoPlayer.play(0);
    }
}
