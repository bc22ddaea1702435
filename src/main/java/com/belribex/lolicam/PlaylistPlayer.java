/*
 * Plays a queue of media sources through one android.media.MediaPlayer, mirroring the player's
 * state machine in PlayerState so each call is checked against the current state before it reaches
 * the native player. play(index) rebuilds the MediaPlayer when needed, then resets it, sets the
 * data source and prepares asynchronously. onPrepared() starts playback, and onCompletion or
 * onError hand off to onPlaybackCompleted(), which, with no completion listener and no error,
 * picks the next index from PlayMode. While playing, setPlaybackTasks() runs a main-looper
 * progress loop for a SeekBar and time labels, listens for audio-becoming-noisy broadcasts, and
 * holds wake, Wi-Fi and screen locks. Video goes to a SurfaceView or TextureView whose surface
 * callbacks attach and detach the output, and onVideoSizeChanged resizes or transforms that view
 * according to ScaleMode.
 */
package com.belribex.lolicam;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * 基于单个 MediaPlayer 的播放列表播放器，支持多种播放模式和显示缩放方式
 */
@SuppressWarnings({"UnusedParameters", "ObjectEquality", "UnusedDeclaration"})
public class PlaylistPlayer {

    static final String TAG = PlaylistPlayer.class.getSimpleName();
    // Message id of the progress loop. Each handled message queues the next one while the player
    // stays STARTED, and cancelProgressUpdates() removes any pending ones.
    private static final int PROGRESS_UPDATE = 100;
    // These are weak references so the list does not keep players alive. pauseOthers() acts only
    // when the caller itself is in this list.
    private static List<WeakReference<PlaylistPlayer>> instances = new ArrayList<>();

    // Application context taken in the constructor, so the player does not pin an Activity. It
    // serves resource and asset lookups, receiver registration and the PowerManager lookup.
    private Context appContext;
    // Optional and set from outside; null skips it. stayAwake() acquires it only when the current
    // source is a URL and releases it whenever playback tasks stop.
    public WifiManager.WifiLock wifiLock;
    // Created lazily by updateKeepScreenOn() the first time the screen must stay on, and dropped
    // again after a release while the player is not attached.
    private PowerManager.WakeLock screenWakeLock;
    // Optional CPU wake lock set from outside; stayAwake() acquires it while playing and releases
    // it when playback tasks stop. Null skips it.
    public PowerManager.WakeLock wakeLock;
    // Host-set flag; the screen is kept on only while this is true and playback has asked to stay
    // awake.
    public boolean attached;
    private String description;
    // Told after a successful pause() or stop(), not after refused or failing calls.
    public StateListener stateListener;
    // Run when an ACTION_AUDIO_BECOMING_NOISY broadcast arrives. The receiver is registered only
    // while playing, and only if this is non-null when playback tasks start.
    Runnable onBecomingNoisy;
    // Balance values that createMediaPlayer() applies to each new MediaPlayer, range 0.0 to 1.0.
    private float leftVolume = 1.0f;
    private float rightVolume = 1.0f;
    // When true, createMediaPlayer() applies 0.0 on both sides instead of leftVolume and
    // rightVolume.
    private boolean muted;
    private Callback listener = new DefaultCallback();

    //region MediaPlayer

    PlayerState pendingState;
    // Mirror of the native player's state. It starts as END, and the constructor's
    // createMediaPlayer() moves it to IDLE. Each method that calls into mediaPlayer, other than
    // createMediaPlayer(), checks it first, and END also covers the null mediaPlayer left by
    // release().
    PlayerState state = PlayerState.END;
    // Current native player, replaced by createMediaPlayer() and set to null only after release()
    // succeeds.
    MediaPlayer mediaPlayer;
    // Set by onError on MEDIA_ERROR_SERVER_DIED and cleared by createMediaPlayer(); while it is
    // true, the next play() releases the player and builds a new one.
    boolean needsRecreate;
    // Last value passed to stayAwake(); updateKeepScreenOn() combines it with attached.
    private boolean stayAwakeRequested;

    // These MediaPlayer listeners are built once and attached again to every rebuilt MediaPlayer.
    // They work on this object's fields, so the same instances serve each new player.
    private MediaPlayer.OnPreparedListener onPreparedListener;
    private MediaPlayer.OnErrorListener onErrorListener;
    private MediaPlayer.OnInfoListener onInfoListener;
    private MediaPlayer.OnCompletionListener onCompletionListener;
    private MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener;
    private MediaPlayer.OnVideoSizeChangedListener onVideoSizeChangedListener;
    private MediaPlayer.OnSeekCompleteListener onSeekCompleteListener;

    // When non-null, onPrepared() only moves to PREPARED and leaves start() to the caller; when
    // null, it starts playback at once.
    PreparedListener preparedListener;
    // When non-null, onPlaybackCompleted() does no automatic advance through the playlist.
    CompletionListener completionListener;
    // Keeps the progress loop running even when no seekBar is set; with both null, the loop is
    // cancelled.
    ProgressListener progressListener;
    // Called when the first video frame renders. On API 17 and up this comes from
    // MEDIA_INFO_VIDEO_RENDERING_START; below that, start() simulates it, and play() also calls it
    // when a completed media restarts in place.
    public RenderingListener renderingListener;
    //endregion

    //region 播放队列
    private final List<MediaSource> playlist = new ArrayList<>();
    // Cached size of playlist, kept in step by replacePlaylist(); play() uses it as the upper
    // bound for index.
    int playlistSize = 0;
    // Set by openSource() before setDataSource is tried, so it names the new source even when
    // opening fails. play() compares it with MediaSource.equals to choose between resuming and
    // reopening.
    MediaSource currentSource = null;       // 当前播放的源
    // Stays -1 until the first openSource(); onPlaybackCompleted() advances from it.
    int currentIndex = -1;                  // 当前播放的位置
    PlayMode playMode = PlayMode.ORDER;     // 循环方式
    // Permutation of playlist indexes, e.g. [2, 0, 1] for three entries. Null until
    // refreshShuffle() runs in SHUFFLE mode with a non-empty playlist.
    List<Integer> shuffleOrder;             // 乱序排列
    //endregion

    //region 播放UI
    View displayView;
    // Integer.MIN_VALUE means not yet known. Surface callbacks fill it from the view's layout
    // params, which may be MATCH_PARENT (-1) or WRAP_CONTENT (-2), and fall back to the measured
    // size when the param is 0.
    int viewWidth = Integer.MIN_VALUE;      // 播放时的容器尺寸
    int viewHeight = Integer.MIN_VALUE;
    // Written by onVideoSizeChanged, including 0 x 0 reports; MIN_VALUE until the first report.
    int videoWidth = Integer.MIN_VALUE;     // 视频的存储尺寸
    int videoHeight = Integer.MIN_VALUE;

    // 视频和显示容器的比例不一致时的缩放方式
    ScaleMode scaleMode = ScaleMode.LAYOUT;

    // 如果大小已知，可以预设当前播放模式的大小，在触发onVideoSizeChanged时使用
    int fixedWidth;
    // fixedWidth, fixedHeight and the ratio pair are read only when onVideoSizeChanged runs in
    // FIXED or RATIO mode; they stay 0 until assigned.
    int fixedHeight;
    int ratioWidth;
    int ratioHeight;

    // Set by setSurfaceViewDisplay(); play() hands it back to a rebuilt player when displayView is
    // a SurfaceView.
    SurfaceView surfaceView;
    private SurfaceHolder.Callback surfaceCallback;

    // Set by setTextureViewDisplay(); scaleTextureView() does nothing while this is null.
    TextureView textureView;
    private TextureView.SurfaceTextureListener textureListener;
    //endregion

    //region 进度条和时间UI
    TextView currentTimeView;
    TextView durationView;
    SeekBar seekBar;
    // Chooses HH:MM:SS over MM:SS in formatTime() for both time labels.
    boolean showHours;
    // Created on first need with the main looper, so its ticks touch the views on the UI thread.
    Handler progressHandler;
    // noisyFilter and noisyReceiver are created once and registered with appContext each time
    // playback tasks start.
    private IntentFilter noisyFilter;
    private BroadcastReceiver noisyReceiver;
    //endregion


    //region 构造
    public PlaylistPlayer(Context context, String description) {
        // A null context is rejected first, since appContext is needed for every resource and
        // system-service lookup.
        if (context == null) {
            throw new IllegalArgumentException(TAG + " context can not be null.");
        }

        // Only the application context is kept, so an Activity passed in is not held.
        this.appContext = context.getApplicationContext();

        // Used by toString(), in the form SimpleClassName[description]@hexHashCode.
        this.description =
            getClass().getSimpleName() + "[" + description + "]@" + Integer.toHexString(hashCode());

        new StringBuilder().append(TAG).append(" new instance ").append(this.description);

        // The constructor leaves a fresh player in IDLE with all listeners attached, ready for
        // play().
        createMediaPlayer();
    }
    //endregion

    //region 播放前的配置

    /**
     * 设置播放模式，见 {@link PlayMode}
     *
     * @param playMode 播放模式
     */
    public final synchronized void setPlayMode(PlayMode playMode) {
        new StringBuilder().append(TAG).append(" setPlayMode() : ").append(playMode);

        // refreshShuffle() builds a new order on every call in SHUFFLE mode, so the shuffled
        // sequence changes even for the same playlist.
        this.playMode = playMode;

        refreshShuffle();
    }

    /**
     * 设置播放队列
     *
     * @param playlist 播放队列
     */
    public final synchronized void setPlaylist(MediaSource... playlist) {
        List<MediaSource> list = new ArrayList<>();

        // 只使用第一个播放源
        for (int i = 0; i <= 0; i++) {
            // replacePlaylist() then receives a one-entry list, so playlistSize becomes 1 and
            // index 0 is the only one play() accepts.
            list.add(playlist[0]);
        }

        replacePlaylist(list);
    }

    // Copies the entries into the owned list, so later changes to the argument list do not affect
    // the queue.
    private synchronized void replacePlaylist(List<MediaSource> list) {
        new StringBuilder().append(TAG).append(" setPlaylist(), list size is ").append(list.size());

        this.playlist.clear();
        this.playlist.addAll(list);
        // playlistSize must be updated before refreshShuffle(), which builds an order only when
        // the size is above zero.
        this.playlistSize = this.playlist.size();

        refreshShuffle();
    }
    //endregion

    //region 音量和进度

    /**
     * 设置音频的左右平衡，（不是左右声道）
     *
     * @param left  0.0 ~ 1.0
     * @param right 0.0 ~ 1.0
     */
    private void setVolume(float left, float right) {
        // Only ERROR and END are refused. The request is then dropped without setting
        // pendingState, so it is never replayed.
        if (inState(PlayerState.ERROR, PlayerState.END)) {
            Log.e(TAG, TAG + " setVolume() in invalid state " + state);
            return;
        }

        try {
            mediaPlayer.setVolume(left, right);
        } catch (Exception e) {
            Log.e(TAG, TAG + " setVolume() failed.", e);
        }
    }

    // Returns 0 in ERROR or END and when the native call throws, so a caller sees the same value
    // as at the start of the media.
    public final int getCurrentPosition() {
        int position = 0;

        if (inState(PlayerState.ERROR, PlayerState.END)) {
            Log.e(TAG, TAG + " getCurrentPosition() in invalid state " + state);
            return position;
        }

        try {
            position = mediaPlayer.getCurrentPosition();
        } catch (Exception e) {
            Log.e(TAG, TAG + " getCurrentPosition() failed.", e);
        }

        return position;
    }

    // Returns -1 in IDLE, INITIALIZED, ERROR or END and when the native call throws. The progress
    // loop treats any value of 0 or below as unknown and stops for that run.
    public final int getDuration() {
        int duration = -1;

        if (inState(PlayerState.ERROR, PlayerState.IDLE, PlayerState.INITIALIZED, PlayerState.END)) {
            Log.e(TAG, TAG + " getDuration() in invalid state " + state);
            return duration;
        }

        try {
            duration = mediaPlayer.getDuration();
        } catch (Exception e) {
            Log.e(TAG, TAG + " getDuration() failed.", e);
        }

        return duration;
    }
    //endregion

    //region 播放控制

    /**
     * 播放列表中指定位置的源
     *
     * @param index source 索引
     */
    public final synchronized void play(int index) {
        // Flow: rebuild the native player if needed, then use currentSource and state to decide
        // whether the same source can resume. Otherwise stop, reset, open and prepare
        // asynchronously. Playback itself begins in onPrepared().
        if (index >= playlistSize) {
            Log.e(TAG, TAG + " play an invalid index " + index + " which out of size " + playlistSize);
            return;
        }

        if (displayView == null) {
            new StringBuilder().append(TAG).append(" play(").append(index).append(") in ").append(state)
                .append(", ").append(playMode);
        } else {
            new StringBuilder().append(TAG).append(" play(").append(index).append(") in ").append(state)
                .append(", ").append(playMode).append(", ").append(scaleMode);
        }

        // A player is rebuilt when none exists, after release() (END), or after a server death.
        if (mediaPlayer == null || state == PlayerState.END || needsRecreate) {
            // A player whose server died cannot be reset, so it is released first. release() also
            // detaches the surface callbacks, and they are registered again below.
            if (needsRecreate) {
                Log.e(TAG, TAG + " release MediaPlayer because of un-resetable error.");
                release();
            }

            Log.e(TAG, TAG + " recreate MediaPlayer.");
            createMediaPlayer();

            // A new MediaPlayer has no output surface, so the current view is handed over again.
            // If its surface already exists, the setter calls the creation callback by hand and
            // attaches it at once.
            if (displayView != null) {
                if (displayView instanceof SurfaceView) {
                    setSurfaceViewDisplay(surfaceView);
                } else {
                    setTextureViewDisplay(textureView);
                }
            }
        }

        MediaSource source = playlist.get(index);

        // For the same source (by MediaSource.equals), STARTED, PAUSED, PREPARING and PREPARED all
        // return without reopening. Any other state, such as STOPPED, IDLE or ERROR, falls through
        // to reset() and a full reopen.
        if (currentSource != null && currentSource.equals(source)) {
            if (state == PlayerState.STARTED) {
                // 避免同一资源重复播放
                new StringBuilder().append(TAG).append(" play() does nothing to a playing media.");
                return;
            } else if (state == PlayerState.PAUSED) {
                // Pause 后再播放
                new StringBuilder().append(TAG).append(" play() start paused media.");
                start();
                return;
            } else if (state == PlayerState.PREPARING) {
                // 正在准备，不处理
                new StringBuilder().append(TAG).append(" play() does nothing to a preparing media.");
                return;
            } else if (state == PlayerState.PREPARED) {
                // 已准备好，直接开始
                new StringBuilder().append(TAG).append(" play() start a prepared media.");
                start();
                return;
            } else if (state == PlayerState.PLAYBACK_COMPLETED) {
                // 播放完成后点重播
                start();
                // After start() on a completed media the position should be back near the start. A
                // position within 0..100 ms and below the duration counts as a successful restart.
                // Example: duration 30000 and position 40 take the early return. Any other result
                // falls through to reset() and a full reopen of the same source.
                long duration = getDuration();
                long position = getCurrentPosition();
                if (duration > 0L
                    && position >= 0L
                    && position <= 100L
                    && position < duration) {

                    new StringBuilder().append(TAG).append(" play() restart a completed media : ")
                        .append(position).append(", ").append(duration);

                    // No prepare happens on this path, so rendering listeners are told here
                    // directly.
                    if (renderingListener != null) {
                        Log.e(TAG, TAG + " simulate onPlaybackStartRendering() in state " + state);
                        renderingListener.onRenderingStart();
                    }

                    return;
                }

                Log.e(
                    TAG, TAG + " play() restart a completed media not work : "
                        + position + ", " + duration
                );
            }
        } else if (currentSource != null && state == PlayerState.STARTED) {
            // 正在播放另一个，停止正在播放的，然后播放新的
            new StringBuilder().append(TAG).append(" stop the current playing one before playing a new one.");
            // Stopping moves state to STOPPED and ends the playback tasks before reset() runs.
            stop();
        }

        // Every path that reaches here resets, which returns the player to IDLE whatever it held
        // before, including ERROR or PLAYBACK_COMPLETED.
        reset();

        // Each step runs only if the previous one reached its state. A failed reset skips
        // openSource(), and a failed setDataSource skips prepare() and leaves pendingState at
        // INITIALIZED.
        if (inState(PlayerState.IDLE)) {
            openSource(index, source);
            if (inState(PlayerState.INITIALIZED)) {
                prepare();
            }
        }
    }

    /**
     * 开始
     */
    public final void start() {
        // Valid from PREPARED, STARTED, PAUSED and PLAYBACK_COMPLETED. In any other state, such as
        // PREPARING, the request is only recorded as pendingState STARTED.
        if (!inState(PlayerState.PREPARED,
            PlayerState.STARTED, PlayerState.PAUSED, PlayerState.PLAYBACK_COMPLETED)) {
            Log.e(TAG, TAG + " start() in invalid state " + state);
            pendingState = PlayerState.STARTED;
            return;
        }

        new StringBuilder().append(TAG).append(" start() in state ").append(state);

        try {
            // pauseOthers() runs only after the native start returns, so a failing start leaves
            // other players untouched.
            mediaPlayer.start();

            // 暂停其它播放器
            pauseOthers(this);

            // Checked before setState() below, so only a start from PREPARED counts as the first
            // frame; resuming from PAUSED reports no rendering.
            if (state == PlayerState.PREPARED) {
                // 低于 API 17 没有 VIDEO_RENDERING_START，手动通知
                if (renderingListener != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    Log.e(TAG, TAG + " simulate onPlaybackStartRendering() in state " + state);
                    renderingListener.onRenderingStart();
                }
            }

            // setPlaybackTasks(true) starts the progress loop, the noisy receiver and the locks;
            // the loop only ticks while state is STARTED.
            setState(PlayerState.STARTED);
            setPlaybackTasks(true);
        } catch (Exception e) {
            Log.e(TAG, TAG + " start() failed.", e);
            pendingState = PlayerState.STARTED;
        }
    }


    // Acquires or releases the optional CPU and Wi-Fi locks, each only when its held state
    // differs, so repeated calls with the same value do not stack acquisitions. The Wi-Fi lock is
    // taken only for URL sources but is released for any source.
    @SuppressLint("Wakelock")
    private void stayAwake(boolean awake) {
        new StringBuilder().append(TAG).append(" stayAwake(").append(awake).append(")");

        if (wakeLock != null) {
            if (awake && !wakeLock.isHeld()) {
                wakeLock.acquire();
            } else if (!awake && wakeLock.isHeld()) {
                wakeLock.release();
            }
        }

        if (wifiLock != null) {
            if (awake && !wifiLock.isHeld()) {
                // 只有播放网络地址时才需要 WifiLock
                if (currentSource != null && currentSource.kind == MediaSource.URL) {
                    wifiLock.acquire();
                }
            } else if (!awake && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        // Recorded before updateKeepScreenOn(), which reads it to decide the screen wake lock and
        // the view's keep-screen-on flag.
        stayAwakeRequested = awake;

        updateKeepScreenOn();
    }

    /**
     * 暂停
     */
    private void pause() {
        // Private; from outside this class it is reached only through pauseOthers(). A player not
        // yet STARTED, e.g. PREPARING, records pendingState PAUSED, and onPrepared() then stays in
        // PREPARED without starting.
        if (!inState(PlayerState.STARTED, PlayerState.PAUSED)) {
            Log.e(TAG, TAG + " pause() in invalid state " + state);
            pendingState = PlayerState.PAUSED;
            return;
        }

        new StringBuilder().append(TAG).append(" pause() in state ").append(state);

        try {
            mediaPlayer.pause();
            setState(PlayerState.PAUSED);

            if (stateListener != null) {
                stateListener.onPause();
            }
        } catch (Exception e) {
            Log.e(TAG, TAG + " pause() failed.", e);
            pendingState = PlayerState.PAUSED;
        }

        // Runs even when the native pause failed, so progress updates and locks stop either way.
        setPlaybackTasks(false);
    }

    /**
     * 停止
     */
    public final void stop() {
        // Accepted from PREPARING, PREPARED, STARTED, PAUSED, STOPPED and PLAYBACK_COMPLETED. From
        // STOPPED, prepare() is the way back to playback.
        if (inState(PlayerState.IDLE,
            PlayerState.INITIALIZED, PlayerState.ERROR, PlayerState.END)) {

            Log.e(TAG, TAG + " stop() in invalid state " + state);
            pendingState = PlayerState.STOPPED;
            return;
        }

        new StringBuilder().append(TAG).append(" stop() in state ").append(state);

        try {
            mediaPlayer.stop();
            setState(PlayerState.STOPPED);

            if (stateListener != null) {
                stateListener.onStop();
            }
        } catch (Exception e) {
            Log.e(TAG, TAG + " stop() failed.", e);
            pendingState = PlayerState.STOPPED;
        }

        setPlaybackTasks(false);
    }

    /**
     * 释放资源
     */
    public final void release() {
        // Playback tasks stop first, so the locks and noisy receiver are released even when the
        // player is already in END and the rest is skipped.
        setPlaybackTasks(false);

        if (inState(PlayerState.END)) {
            Log.e(TAG, TAG + " release() in invalid state " + state);
            pendingState = PlayerState.END;
            return;
        }

        Log.e(TAG, TAG + " release() in state " + state);

        try {
            // Listeners are detached before reset() so no callback from the player being released
            // reaches this object's state.
            mediaPlayer.setOnBufferingUpdateListener(null);
            mediaPlayer.setOnCompletionListener(null);
            mediaPlayer.setOnErrorListener(null);
            mediaPlayer.setOnInfoListener(null);
            mediaPlayer.setOnPreparedListener(null);
            mediaPlayer.setOnSeekCompleteListener(null);
            mediaPlayer.setOnVideoSizeChangedListener(null);

            mediaPlayer.reset();
            mediaPlayer.release();

            setState(PlayerState.END);

            // The surface callbacks are detached so later surface events stop driving this player.
            // play() registers them again.
            if (surfaceView != null) {
                SurfaceHolder holder = surfaceView.getHolder();
                if (holder != null && surfaceCallback != null) {
                    holder.removeCallback(surfaceCallback);
                }
            }
            if (textureView != null) {
                textureView.setSurfaceTextureListener(null);
            }
            // The field is cleared only after a successful release. play() checks both this and
            // END.
            mediaPlayer = null;
        } catch (Exception e2) {
            Log.e(TAG, TAG + " release() failed.", e2);
            pendingState = PlayerState.END;
        }
    }

    /**
     * 重置成IDLE状态
     */
    private void reset() {
        // Valid from every state but END; an END player first needs createMediaPlayer(), which
        // play() takes care of.
        if (inState(PlayerState.END)) {
            Log.e(TAG, TAG + " reset() in invalid state " + state);
            pendingState = PlayerState.IDLE;
            return;
        }

        new StringBuilder().append(TAG).append(" reset() in state ").append(state);

        try {
            mediaPlayer.reset();
            setState(PlayerState.IDLE);
        } catch (Exception e) {
            Log.e(TAG, TAG + " reset() failed.", e);
            pendingState = PlayerState.IDLE;
        }

        // After reset() nothing is playing, so progress, receiver and locks are dropped even if
        // the native reset failed.
        setPlaybackTasks(false);
    }

    /**
     * 设置播放源
     *
     * @param index  播放源在队列中的位置
     * @param source 播放源地址
     */
    private void openSource(int index, MediaSource source) {
        // Precondition: IDLE, which play() ensures through reset(). On success the state becomes
        // INITIALIZED; on any exception it stays IDLE with pendingState INITIALIZED.
        if (!inState(PlayerState.IDLE)) {
            Log.e(TAG, TAG + " setDataSource() in invalid state " + state);
            pendingState = PlayerState.INITIALIZED;
            return;
        }

        new StringBuilder().append(TAG).append(" setDataSource() in state ").append(state);

        // Fallback for a missing context: the hidden
        // android.app.ActivityThread.currentApplication() is called by reflection. Errors as well
        // as exceptions are caught, so a failed lookup only logs and leaves appContext null.
        if (appContext == null) {
            try {
                @SuppressLint("PrivateApi") Class<?> activityClass = Class.forName("android.app.ActivityThread");
                Method method = activityClass.getMethod("currentApplication");
                Application application = (Application) method.invoke(null);

                appContext = application.getApplicationContext();
            } catch (Exception e) {
                Log.e(TAG, "ActivityThread.currentApplication() failed.", e);
            } catch (Error e) {
                Log.e(TAG, "ActivityThread.currentApplication() error.", e);
            }
        }

        currentIndex = index;
        currentSource = source;

        try {
            // kind decides how value is read. URL, PATH, RAW_RES_NAME and ASSET expect a String,
            // and RAW_RES_ID expects an Integer. A value of another type throws
            // ClassCastException, which the catch below turns into pendingState INITIALIZED.
            switch (source.kind) {
                case MediaSource.URL: {
                    String url = (String) source.value;
                    new StringBuilder().append(TAG).append(" setDataSource(url) : ").append(url);
                    mediaPlayer.setDataSource(url);
                    break;
                }
                case MediaSource.PATH: {
                    String path = (String) source.value;
                    new StringBuilder().append(TAG).append(" setDataSource(path) : ").append(path);
                    mediaPlayer.setDataSource(path);
                    break;
                }
                case MediaSource.RAW_RES_ID: {
                    int rawResId = (Integer) source.value;
                    // A raw resource is played through its file descriptor, offset and length
                    // inside the package; a null descriptor falls back to an android.resource URI
                    // built from the id.
                    AssetFileDescriptor afd = appContext.getResources().openRawResourceFd(rawResId);
                    if (afd != null) {
                        new StringBuilder().append(TAG).append(" setDataSource(rawResId) : ").append(rawResId);
                        // Closing is done once setDataSource has returned or failed, because the
                        // player holds its own reference to the descriptor.
                        try {
                            mediaPlayer.setDataSource(
                                afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()
                            );
                        } finally {
                            afd.close();
                        }
                        break;
                    }

                    Uri uriRes = Uri.parse(
                        "android.resource://" + appContext.getPackageName() + "/" + rawResId
                    );

                    new StringBuilder().append(TAG).append(" setDataSource(rawResIdUri) : ").append(uriRes);

                    mediaPlayer.setDataSource(appContext, uriRes);
                    break;
                }
                case MediaSource.RAW_RES_NAME: {
                    String rawResName = (String) source.value;
                    Uri uriResName = Uri.parse(
                        "android.resource://" + appContext.getPackageName() + "/raw/" + rawResName
                    );

                    new StringBuilder().append(TAG).append(" setDataSource(rawResNameUri) : ").append(uriResName);

                    mediaPlayer.setDataSource(appContext, uriResName);
                    break;
                }
                case MediaSource.ASSET: {
                    String asset = (String) source.value;
                    // Assets are opened as a file-descriptor slice of the package; a null
                    // descriptor is logged and falls back to a /android_asset/ path string.
                    AssetFileDescriptor afdAsset = appContext.getAssets().openFd(asset);
                    if (afdAsset != null) {
                        new StringBuilder().append(TAG).append(" setDataSource(afd) : ").append(asset);

                        try {
                            mediaPlayer.setDataSource(
                                afdAsset.getFileDescriptor(), afdAsset.getStartOffset(), afdAsset.getLength()
                            );
                        } finally {
                            afdAsset.close();
                        }
                        break;
                    }

                    Log.e(TAG, TAG + " can not open " + asset);

                    mediaPlayer.setDataSource("/android_asset/" + asset);

                    break;
                }
                default: {
                    break;
                }
            }

            // Reached once the switch finishes without an exception.
            setState(PlayerState.INITIALIZED);
        } catch (Exception e) {
            Log.e(TAG, TAG + " setDataSource() failed", e);
            pendingState = PlayerState.INITIALIZED;
        }
    }

    /**
     * 预备
     */
    private void prepare() {
        // Valid from INITIALIZED and STOPPED. prepareAsync() returns at once, and PREPARING lasts
        // until onPrepared() or onError() fires.
        if (!inState(PlayerState.INITIALIZED, PlayerState.STOPPED)) {
            Log.e(TAG, TAG + " prepare() in invalid state " + state);
            pendingState = PlayerState.PREPARING;
            return;
        }

        new StringBuilder().append(TAG).append(" prepare() in state ").append(state);

        try {
            mediaPlayer.prepareAsync();
            setState(PlayerState.PREPARING);
        } catch (Exception e) {
            Log.e(TAG, TAG + " prepare() failed", e);
            pendingState = PlayerState.PREPARING;
        }
    }

    /**
     * 设置使用的SurfaceHolder
     *
     * @param holder 显示设备
     */
    private void setDisplayHolder(SurfaceHolder holder) {
        // Binds a SurfaceView holder as video output; null unbinds it. The screen-on flags are
        // refreshed because the view that carries them may have changed.
        if (inState(PlayerState.END)) {
            Log.e(TAG, TAG + " setDisplay() in state " + state);
            return;
        }

        if (holder == null) {
            new StringBuilder().append(TAG).append(" setDisplay(null) in state ").append(state);
        } else {
            new StringBuilder().append(TAG).append(" setDisplay() in state ").append(state);
        }

        try {
            mediaPlayer.setDisplay(holder);
        } catch (Exception e) {
            Log.e(TAG, TAG + " setDisplay() failed.", e);
        }

        updateKeepScreenOn();
    }

    /**
     * 设置用于播放的显示Surface
     *
     * @param surface 显示设备
     */
    private void setDisplaySurface(Surface surface) {
        // TextureView counterpart of setDisplayHolder(); null detaches the output surface.
        if (inState(PlayerState.END)) {
            Log.e(TAG, TAG + " setSurface() in state " + state);
            return;
        }

        if (surface == null) {
            new StringBuilder().append(TAG).append(" setSurface(null) in state ").append(state);
        } else {
            new StringBuilder().append(TAG).append(" setSurface() in state ").append(state);
        }

        try {
            mediaPlayer.setSurface(surface);
        } catch (Exception e) {
            Log.e(TAG, TAG + " setSurface() failed.", e);
        }

        updateKeepScreenOn();
    }
    //endregion

    //region Private APIs

    private void createMediaPlayer() {
        // The flag is cleared first, so a player rebuilt after SERVER_DIED is not immediately
        // released again by play().
        needsRecreate = false;
        // Called from the constructor and from play() after END or a server death. The new player
        // is left IDLE with stream type, volume and listeners applied in that order; setVolume()
        // accepts IDLE, so it works here.
        mediaPlayer = new MediaPlayer();
        setState(PlayerState.IDLE);

        // setAudioStreamType() has to come before prepare, and here the player is still IDLE.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        // A new MediaPlayer starts at full volume. The stored mute or volume setting is reapplied
        // after every recreate, and setVolume() accepts the IDLE state set just above.
        if (muted) {
            new StringBuilder().append(TAG).append(" mute(0.0, 0.0)");
            setVolume(0.0f, 0.0f);
            muted = true;
        } else {
            new StringBuilder().append(TAG).append(" unmute(").append(leftVolume).append(", ")
                .append(rightVolume).append(")");
            setVolume(leftVolume, rightVolume);
            muted = false;
        }

        // 不用底层的 Looping 实现，自动循环通过 OnCompletionListener 实现
        mediaPlayer.setLooping(false);

        // Created lazily; the same listener instance is attached to every MediaPlayer built later.
        if (onPreparedListener == null) {
            onPreparedListener = new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // A pause() or stop() refused during PREPARING left pendingState at PAUSED or
                    // STOPPED; the player then becomes PREPARED without starting. In any other
                    // case, including pendingState STARTED or null, playback starts at once unless
                    // a preparedListener is set.
                    if (pendingState == null
                        || (pendingState != PlayerState.PAUSED
                        && pendingState != PlayerState.STOPPED)) {
                        setState(PlayerState.PREPARED);

                        if (preparedListener == null) {
                            new StringBuilder().append(TAG).append(" onPrepared() auto start : ")
                                .append(currentSource);
                            start();
                        } else {
                            new StringBuilder().append(TAG).append(" onPrepared() : ").append(currentSource);
                        }
                    } else {
                        Log.e(
                            TAG, TAG + " onPrepared() in TARGET state " + pendingState
                                + " : " + currentSource
                        );

                        setState(PlayerState.PREPARED);
                    }
                }
            };
        }
        try {
            mediaPlayer.setOnPreparedListener(onPreparedListener);
        } catch (Exception e) {
            Log.e(TAG, TAG + " setOnPreparedListener() failed.", e);
        }

        if (onCompletionListener == null) {
            onCompletionListener = new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // A completion that arrives after the host paused or stopped is ignored, so no
                    // auto-advance happens from those states.
                    if (state == PlayerState.PAUSED || state == PlayerState.STOPPED) {
                        Log.e(TAG, TAG + " onCompletion() in state " + state + " : " + currentSource);
                        return;
                    }

                    new StringBuilder().append(TAG).append(" onCompletion() in state ").append(state)
                        .append(" : ").append(currentSource);

                    setState(PlayerState.PLAYBACK_COMPLETED);

                    // false marks a normal end, which may advance to the next entry according to
                    // playMode.
                    onPlaybackCompleted(false);
                }
            };
        }
        try {
            mediaPlayer.setOnCompletionListener(onCompletionListener);
        } catch (Exception e) {
            Log.e(TAG, TAG + " setOnCompletionListener() failed.", e);
        }

        if (onErrorListener == null) {
            onErrorListener = new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    switch (what) {
                        case MediaPlayer.MEDIA_ERROR_UNKNOWN: {
                            Log.e(TAG, TAG + " onError(), UNKNOWN : " + what + ", " + extra);
                            break;
                        }

                        case MediaPlayer.MEDIA_ERROR_SERVER_DIED: {
                            Log.e(TAG, TAG + " onError(), SERVER_DIED : " + what + ", " + extra);
                            // After SERVER_DIED the native player cannot be reset. The flag makes
                            // the next play() release it and build a new MediaPlayer.
                            needsRecreate = true;
                            break;
                        }

                        case MediaPlayer.MEDIA_ERROR_MALFORMED: {
                            Log.e(TAG, TAG + " onError(), MALFORMED : " + what + ", " + extra);
                            break;
                        }

                        case MediaPlayer.MEDIA_ERROR_IO: {
                            Log.e(TAG, TAG + " onError(), IO : " + what + ", " + extra);
                            break;
                        }

                        case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK: {
                            Log.e(
                                TAG, TAG + " onError(), NOT_VALID_FOR_PROGRESSIVE_PLAYBACK : "
                                    + what + ", " + extra
                            );
                            break;
                        }

                        case MediaPlayer.MEDIA_ERROR_UNSUPPORTED: {
                            Log.e(TAG, TAG + " onError(), UNSUPPORTED : " + what + ", " + extra);
                            break;
                        }

                        case MediaPlayer.MEDIA_ERROR_TIMED_OUT: {
                            Log.e(TAG, TAG + " onError(), TIMED_OUT : " + what + ", " + extra);
                            break;
                        }

                        default: {
                            Log.e(TAG, TAG + " onError(" + what + ", " + extra + ").");
                            break;
                        }
                    }

                    // Every error code ends in ERROR. Only reset() or release() leave that state,
                    // and play() always resets before opening.
                    setState(PlayerState.ERROR);

                    // An error counts as a completed playback with error=true, which fills the
                    // SeekBar and stops tasks but never auto-advances.
                    onPlaybackCompleted(true);

                    // Returning true marks the error handled, so MediaPlayer does not also call
                    // the OnCompletionListener.
                    return true;
                }
            };
        }
        try {
            mediaPlayer.setOnErrorListener(onErrorListener);
        } catch (Exception e) {
            Log.e(TAG, TAG + " setOnErrorListener() failed.", e);
        }

        if (onInfoListener == null) {
            onInfoListener = new MediaPlayer.OnInfoListener() {
                @SuppressLint("NewApi")
                @Override
                public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
                    // Only VIDEO_RENDERING_START has an effect; every other code is only noted.
                    // The method returns true for all codes.
                    switch (what) {
                        case MediaPlayer.MEDIA_INFO_BUFFERING_START: {
                            new StringBuilder().append(TAG).append(" onInfo(), BUFFERING_START : ").append(what)
                                .append(", ").append(extra);
                            break;
                        }

                        case MediaPlayer.MEDIA_INFO_BUFFERING_END: {
                            new StringBuilder().append(TAG).append(" onInfo(), BUFFERING_END : ").append(what)
                                .append(", ").append(extra);
                            break;
                        }

                        case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE: {
                            new StringBuilder().append(TAG).append(" onInfo(), NOT_SEEKABLE : ").append(what)
                                .append(", ").append(extra);
                            break;
                        }

                        case MediaPlayer.MEDIA_INFO_UNKNOWN: {
                            new StringBuilder().append(TAG).append(" onInfo(), UNKNOWN : ").append(what)
                                .append(", ").append(extra);
                            break;
                        }

                        case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING: {
                            new StringBuilder().append(TAG).append(" onInfo(), VIDEO_TRACK_LAGGING : ").append(what)
                                .append(", ").append(extra);
                            break;
                        }

                        case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START: {
                            new StringBuilder().append(TAG).append(" onInfo(), VIDEO_RENDERING_START : ")
                                .append(what).append(", ").append(extra);
                            // Below API 17 this event does not exist, and start() reports rendering
                            // instead.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                                && renderingListener != null) {
                                new StringBuilder().append(TAG).append(" onPlaybackStartRendering() in state ")
                                    .append(state);
                                renderingListener.onRenderingStart();
                            }
                            break;
                        }

                        case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING: {
                            new StringBuilder().append(TAG).append(" onInfo(), BAD_INTERLEAVING : ").append(what)
                                .append(", ").append(extra);
                            break;
                        }

                        case MediaPlayer.MEDIA_INFO_METADATA_UPDATE: {
                            new StringBuilder().append(TAG).append(" onInfo(), METADATA_UPDATE : ").append(what)
                                .append(", ").append(extra);
                            break;
                        }

                        case MediaPlayer.MEDIA_INFO_UNSUPPORTED_SUBTITLE: {
                            new StringBuilder().append(TAG).append(" onInfo(), UNSUPPORTED_SUBTITLE : ")
                                .append(what).append(", ").append(extra);
                            break;
                        }

                        case MediaPlayer.MEDIA_INFO_SUBTITLE_TIMED_OUT: {
                            new StringBuilder().append(TAG).append(" onInfo(), SUBTITLE_TIMED_OUT : ").append(what)
                                .append(", ").append(extra);
                            break;
                        }

                        default: {
                            new StringBuilder().append(TAG).append(" onInfo(").append(what).append(", ")
                                .append(extra).append(").");
                            break;
                        }
                    }

                    return true;
                }
            };
        }
        try {
            mediaPlayer.setOnInfoListener(onInfoListener);
        } catch (Exception e) {
            Log.e(TAG, TAG + " setOnInfoListener() failed.", e);
        }

        if (onVideoSizeChangedListener == null) {
            onVideoSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
                    // A 0 x 0 report means the size is unknown or there is no video track. It is
                    // still stored, and the VIDEO and RATIO branches skip resizing for it.
                    if (width == 0 && height == 0) {
                        Log.e(TAG, TAG + " onVideoSizeChanged(" + width + ", " + height + ").");
                    } else {
                        new StringBuilder().append(TAG).append(" onVideoSizeChanged(").append(width).append(", ")
                            .append(height).append(").");
                    }

                    videoWidth = width;
                    videoHeight = height;

                    // The current scaleMode sets the target size of displayView. Each branch
                    // writes back the same mode, so it persists across later size changes.
                    switch (scaleMode) {
                        case LAYOUT: {
                            new StringBuilder().append(TAG).append(" setVideoModeLayout from ").append(scaleMode)
                                .append(" to ").append(ScaleMode.LAYOUT);
                            // LAYOUT keeps the recorded container size and, for a TextureView,
                            // corrects the aspect with a crop-to-fill transform. With the size
                            // still MIN_VALUE, both calls return without change.
                            resizeDisplayView(displayView, viewWidth, viewHeight);
                            scaleTextureView(viewWidth, viewHeight);
                            scaleMode = ScaleMode.LAYOUT;
                            break;
                        }
                        case FIXED: {
                            int fw = fixedWidth;
                            int fh = fixedHeight;
                            new StringBuilder().append(TAG).append(" setVideoModeFixed from ").append(scaleMode)
                                .append(" to ").append(ScaleMode.FIXED);
                            fixedWidth = fw;
                            fixedHeight = fh;
                            // FIXED applies fixedWidth x fixedHeight, then the same texture
                            // transform for that box.
                            resizeDisplayView(displayView, fixedWidth, fixedHeight);
                            scaleTextureView(fixedWidth, fixedHeight);
                            scaleMode = ScaleMode.FIXED;
                            break;
                        }
                        case VIDEO: {
                            if (videoWidth > 0 && videoHeight > 0) {
                                new StringBuilder().append(TAG).append(" setVideoModeVideo from ").append(scaleMode)
                                    .append(" to ").append(ScaleMode.VIDEO);
                                // VIDEO sizes the view to the video's own pixel size, e.g. 1280 x
                                // 720, with no texture transform because view and content then
                                // share one aspect.
                                resizeDisplayView(displayView, videoWidth, videoHeight);
                                scaleMode = ScaleMode.VIDEO;
                            }
                            break;
                        }
                        case RATIO: {
                            if (videoWidth > 0 && videoHeight > 0) {
                                int rw = ratioWidth;
                                int rh = ratioHeight;
                                new StringBuilder().append(TAG).append(" setVideoModeRatio from ").append(scaleMode)
                                    .append(" to ").append(ScaleMode.RATIO);
                                ratioWidth = rw;
                                ratioHeight = rh;

                                int w = videoWidth;
                                int h = videoHeight;
                                // RATIO fits the video inside a ratioWidth x ratioHeight box and
                                // keeps its aspect. Example: a 1920x1080 video in a 1000x1000 box
                                // gives 1920*1000 > 1000*1080, so the height becomes
                                // 1080*1000/1920 = 562 (integer division) and the view is
                                // 1000x562. Equal aspects keep the box unchanged.
                                int boundW = ratioWidth;
                                int boundH = ratioHeight;
                                int[] wh = new int[]{boundW, boundH};

                                // 按视频宽高比缩小到比例范围内
                                if (w > 0 && h > 0) {
                                    if (w * boundH > boundW * h) {
                                        wh[1] = h * boundW / w;
                                    } else if (w * boundH < boundW * h) {
                                        wh[0] = w * boundH / h;
                                    }
                                }

                                resizeDisplayView(displayView, wh[0], wh[1]);
                                scaleMode = ScaleMode.RATIO;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
            };
        }
        try {
            mediaPlayer.setOnVideoSizeChangedListener(onVideoSizeChangedListener);
        } catch (Exception e) {
            Log.e(TAG, TAG + " setOnVideoSizeChangedListener() failed.", e);
        }

        if (onBufferingUpdateListener == null) {
            onBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mediaPlayer, int i) {
                    // The platform reports buffering as a percentage from 0 to 100, which is
                    // written directly as secondary progress.
                    if (seekBar != null) {
                        seekBar.setSecondaryProgress(i);
                    }
                }
            };
        }
        try {
            mediaPlayer.setOnBufferingUpdateListener(onBufferingUpdateListener);
        } catch (Exception e) {
            Log.e(TAG, TAG + " setOnBufferingUpdateListener() failed.", e);
        }

        if (onSeekCompleteListener == null) {
            onSeekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mediaPlayer) {
                }
            };
        }
        try {
            mediaPlayer.setOnSeekCompleteListener(onSeekCompleteListener);
        } catch (Exception e) {
            Log.e(TAG, TAG + " setOnSeekCompleteListener() failed.", e);
        }
    }

    // Every real transition passes through here and clears pendingState, so a recorded target
    // survives only until the next successful step.
    private synchronized void setState(PlayerState state) {
        this.state = state;
        this.pendingState = null;
    }

    // Returns false for a null state or an empty argument list; otherwise true when state is one
    // of the given values, compared by identity.
    private boolean inState(PlayerState... states) {
        if (state != null && states.length != 0) {
            for (PlayerState s : states) {
                if (state == s) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 一个播放结束或出错后的处理，没有 completionListener 时按播放模式自动播放下一个
     *
     * @param error 是否因为出错而结束
     */
    private void onPlaybackCompleted(boolean error) {
        // The bar is forced to its end so a finished or failed item shows full progress, unless
        // the user is dragging it.
        if (seekBar != null && !seekBar.isPressed()) {
            seekBar.setProgress(seekBar.getMax());
        }

        // Progress, noisy receiver and locks stop before any next item starts; start() turns them
        // on again.
        setPlaybackTasks(false);

        if (completionListener == null) {
            // 出错时不自动播放下一个
            if (error) {
                Log.e(TAG, TAG + " onPlaybackCompleted() failed, stop auto play next.");
            } else {
                new StringBuilder().append(TAG).append(" onPlaybackCompleted() auto play next.");
                new StringBuilder().append(TAG).append(" playNext(false)");

                // With an empty playlist there is nothing to advance to.
                if (playlistSize == 0) {
                    return;
                }

                switch (playMode) {
                    case ONCE: {
                        // 播放一个后结束
                        new StringBuilder().append(TAG).append(" playNext() finished in mode ").append(playMode);
                        break;
                    }
                    case ONCE_REPEAT: {
                        // 1，循环重复播放
                        play(currentIndex);
                        break;
                    }
                    case ORDER: {
                        // 1 2 3，播放到结束
                        if (currentIndex + 1 < playlistSize) {
                            play(currentIndex + 1);
                        } else {
                            new StringBuilder().append(TAG).append(" playNext() finished in mode ")
                                .append(playMode);
                        }
                        break;
                    }
                    case ALL_REPEAT: {
                        // 1 2 3，一直循环播放
                        play(nextIndex(currentIndex, playlistSize));
                        break;
                    }
                    case SHUFFLE: {
                        // 按随机列表的顺序播放下一个
                        int shuffleIndex = shuffleOrder.indexOf(currentIndex);
                        int nextPlayIndex = nextIndex(shuffleIndex, playlistSize);
                        int nextMediaIndex = shuffleOrder.get(nextPlayIndex);
                        new StringBuilder().append(TAG).append(" playNext() shuffle ").append(nextPlayIndex)
                            .append(" --> ").append(nextMediaIndex);
                        play(nextMediaIndex);
                        break;
                    }
                    default:
                        break;
                }
            }
        } else {
            new StringBuilder().append(TAG).append(" OnPlaybackCompletedListener.onPlaybackCompleted() called.");
        }
    }

    /**
     * 设置进度相关的任务是否工作
     *
     * @param working 是否工作
     */
    @SuppressWarnings("ObjectEquality")
    private void setPlaybackTasks(boolean working) {
        // true starts the progress loop, noisy receiver and wake locks; false stops all three.
        // Repeated true calls start no second loop, because a pending tick blocks another one.
        if (working) {
            // 进度
            if (seekBar == null && progressListener == null) {
                cancelProgressUpdates();
            } else {
                if (progressHandler == null) {
                    // Uses the main looper because the handler updates SeekBar and TextViews.
                    progressHandler = new Handler(Looper.getMainLooper()) {
                        @Override
                        public void handleMessage(Message msg) {
                            switch (msg.what) {
                                case PROGRESS_UPDATE: {
                                    // Any tick outside STARTED ends the loop by not queuing
                                    // another; start() revives it.
                                    if (mediaPlayer == null || state != PlayerState.STARTED) {
                                        return;
                                    }
                                    try {
                                        int duration = getDuration();
                                        // An unknown duration, such as -1 before prepare or for
                                        // live streams, also ends the loop for this run.
                                        if (duration <= 0) {
                                            return;
                                        }

                                        int position = getCurrentPosition();
                                        // Clamped so the bar and label never pass the end, e.g.
                                        // position 60012 of 60000 shows 60000.
                                        if (position >= duration) {
                                            position = duration;
                                        }

                                        if (seekBar != null && !seekBar.isPressed()) {
                                            // The position is scaled to the SeekBar range.
                                            // Example: max 1000 and position 15000 of 60000 give
                                            // 250. The product is taken as a long, so long
                                            // videos do not overflow it.
                                            int pos = (int) ((long) seekBar.getMax() * position / duration);
                                            seekBar.setProgress(pos);

                                            if (currentTimeView != null) {
                                                // Labels are rewritten only when the formatted text
                                                // differs, avoiding redundant setText calls on ticks
                                                // within the same second.
                                                String posText = formatTime(position, showHours);

                                                CharSequence oldText = currentTimeView.getText();
                                                if (oldText != null && !oldText.toString().equals(posText)) {
                                                    currentTimeView.setText(posText);
                                                }
                                            }

                                            if (durationView != null) {
                                                String durText = formatTime(duration, showHours);
                                                CharSequence oldText = durationView.getText();
                                                if (oldText != null && !oldText.toString().equals(durText)) {
                                                    durationView.setText(durText);
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        Log.e(TAG, TAG + " update progress failed.", e);
                                    }
                                    // The next tick is queued after any tick that got this far,
                                    // including one whose update threw.
                                    progressHandler.sendEmptyMessageDelayed(PROGRESS_UPDATE, 950);
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                    };
                }

                // hasMessages() prevents a second parallel loop when start() runs while a tick is
                // already queued.
                if (!progressHandler.hasMessages(PROGRESS_UPDATE)) {
                    progressHandler.sendEmptyMessage(PROGRESS_UPDATE);
                }
            }

            // 设置了 onBecomingNoisy 时才监听耳机拔出
            if (onBecomingNoisy == null) {
                unregisterNoisyReceiver();
            } else {
                // The receiver runs onBecomingNoisy only for ACTION_AUDIO_BECOMING_NOISY, the
                // broadcast sent when audio is about to move to the speaker, for example after
                // headphones are unplugged.
                if (noisyReceiver == null) {
                    noisyReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            if (intent.getAction().equals(
                                AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                                new StringBuilder().append(TAG).append(" receives ACTION_AUDIO_BECOMING_NOISY.");
                                if (onBecomingNoisy != null) {
                                    onBecomingNoisy.run();
                                }
                            }
                        }
                    };
                }
                if (noisyFilter == null) {
                    noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
                }
                try {
                    // Registration failures are only logged; playback continues without the noisy
                    // callback.
                    appContext.registerReceiver(noisyReceiver, noisyFilter);
                } catch (Exception e) {
                    Log.e(TAG, TAG + " registerReceiver failed : " + e);
                }
            }

            // Runs after both tasks, so the locks are taken even if receiver registration failed.
            stayAwake(true);
        } else {
            cancelProgressUpdates();

            // Unregistering is attempted even when nothing was registered; the helper swallows the
            // resulting exception.
            unregisterNoisyReceiver();

            stayAwake(false);
        }
    }
    //endregion

    public interface CompletionListener {
    }

    // Only whether a ProgressListener is set matters here: it keeps the progress loop alive
    // without a seekBar.
    public interface ProgressListener {
    }

    // Only whether a PreparedListener is set matters here: onPrepared() then skips the automatic
    // start().
    public interface PreparedListener {
    }

    // Notified once per first rendered frame, either from the platform info event or simulated by
    // start() and play().
    public interface RenderingListener {

        void onRenderingStart();
    }

    // Callbacks fire only after the matching native call succeeded and the state was updated.
    public interface StateListener {

        void onPause();

        void onStop();
    }

    public interface Callback {
    }

    public static final class DefaultCallback implements Callback {
    }


    // Mirrors the MediaPlayer state machine. Each state but ERROR carries a distinct single-bit
    // code, and ERROR carries 0.
    public static enum PlayerState {

        ERROR(0b000000000),

        IDLE(0b000000001),

        INITIALIZED(0b000000010),

        PREPARING(0b00000100),

        PREPARED(0b0000001000),

        STARTED(0b000000010000),

        PAUSED(0b000000100000),

        STOPPED(0b0000001000000),

        PLAYBACK_COMPLETED(0b0000010000000),

        END(0b000100000000);

        private final int code;

        private PlayerState(int code) {
            this.code = code;
        }
    }

    // Read by onPlaybackCompleted() only when no completionListener is set and the item ended
    // without error.
    public static enum PlayMode {

        /**
         * 播放完当前一个后，结束播放
         */
        ONCE,

        /**
         * 循环播放当前视频
         */
        ONCE_REPEAT,

        /**
         * 按顺序播放列表，播放到最后一个后结束
         */
        ORDER,

        /**
         * 循环播放列表
         */
        ALL_REPEAT,

        /**
         * 随机循环播放列表
         */
        SHUFFLE
    }

    // Read in onVideoSizeChanged to choose the size of displayView.
    public static enum ScaleMode {

        /**
         * 根据容器尺寸设置
         */
        LAYOUT,

        /**
         * 根据指定尺寸设置
         */
        FIXED,

        /**
         * 根据视频原始尺寸设置
         */
        VIDEO,

        /**
         * 根据宽高比例设置
         */
        RATIO
    }

    // A queue entry holding a kind tag and a raw value whose Java type depends on the kind.
    // Identity of the value, not its content, decides equality, and that equality drives the
    // resume-or-reopen choice in play().
    public static final class MediaSource {

        static final int URL = 0;
        static final int PATH = 1;
        static final int RAW_RES_ID = 2;
        static final int RAW_RES_NAME = 3;
        static final int ASSET = 4;

        /**
         * kind is package-private and defaults to PATH, so a source built with the public
         * constructor alone is opened as a file path.
         */
        int kind = PATH;
        Object value;

        public MediaSource(Object value) {
            this.value = value;
        }

        @Override
        public final boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null) {
                return false;
            }
            if (o instanceof MediaSource) {
                MediaSource url = (MediaSource) o;
                // Values are compared by reference, not equals(). Two distinct but equal String
                // paths count as different sources, and so do two RAW_RES_ID sources whose Integer
                // ids were boxed separately outside the Integer cache (-128..127). play() then
                // reopens instead of resuming.
                return kind == url.kind && value == url.value;
            }
            return false;
        }

        @Override
        public final String toString() {
            // A RAW_RES_ID value is printed as its number; every other kind must hold a String, or
            // the cast throws.
            return kind == RAW_RES_ID ? "" + (Integer) value : (String) value;
        }
    }

    //region 实现

    /**
     * 重入队列
     *
     * @param currentIndex  当前的位置索引
     * @param playlistCount 播放队列的 size
     * @return 播放队列重入后的位置索引
     */
    static int nextIndex(int currentIndex, int playlistCount) {
        // Wraps past the end to 0. Example: nextIndex(2, 3) is 0 and nextIndex(0, 3) is 1;
        // nextIndex(-1, n) is 0 for any n of 0 or more.
        int nextPosition = currentIndex + 1;

        if (nextPosition >= playlistCount) {
            nextPosition = 0;
        }

        return nextPosition;
    }

    /**
     * 创建[0, max)的随机索引列表
     *
     * @param max 随机列表里最大不超过的值
     * @return [0, max)范围内不重复的随机列表
     */
    private static List<Integer> createShuffleOrder(int max) {
        // Fisher-Yates shuffle: fills [0, 1, ..., max-1], then swaps each position i with a random
        // position in [i, max). Example for max 3: i=0 swaps with 0..2, i=1 with 1..2, and i=2
        // with itself. A max of 0 yields an empty list.
        List<Integer> shuffled = new ArrayList<>(max);
        for (int i = 0; i < max; i++) {
            shuffled.add(i);
        }

        Random random = new Random();
        for (int i = 0; i < max; i++) {
            Collections.swap(shuffled, i, i + random.nextInt(max - i));
        }
        return shuffled;
    }

    private void refreshShuffle() {
        // Only SHUFFLE with a non-empty playlist rebuilds the order; otherwise any earlier order
        // is kept unchanged.
        if (playMode == PlayMode.SHUFFLE && playlistSize > 0) {
            new StringBuilder().append(TAG).append(" createShufflePlaylist()");
            shuffleOrder = createShuffleOrder(playlist.size());
        }
    }

    /**
     * 取消显示进度
     */
    private void cancelProgressUpdates() {
        // Removes queued ticks only; a tick already running still finishes and queues another if
        // the player is STARTED.
        if (progressHandler != null) {
            progressHandler.removeMessages(PROGRESS_UPDATE);
        }
    }

    /**
     * 注销耳机信号接收器
     */
    private void unregisterNoisyReceiver() {
        if (noisyReceiver != null) {
            try {
                appContext.unregisterReceiver(noisyReceiver);
            } catch (Exception ignored) {
            }
        }
    }
    //endregion

    //region 屏幕设置

    /**
     * 设置屏幕常亮
     */
    @SuppressLint("Wakelock")
    public final void updateKeepScreenOn() {
        // The screen stays on only while the host has set attached and playback has requested to
        // stay awake. The flag goes on the view that is in use, and a bright-screen wake lock
        // backs it up.
        boolean b = attached && stayAwakeRequested;

        if (displayView != null) {
            // A TextureView carries the flag itself; a SurfaceView sets it through its holder.
            if (displayView instanceof TextureView) {
                displayView.setKeepScreenOn(b);

                new StringBuilder().append(TAG).append(" TextureView.setKeepScreenOn(").append(b).append(").");
            } else if (surfaceView != null) {
                SurfaceHolder holder = surfaceView.getHolder();
                if (holder != null) {
                    holder.setKeepScreenOn(b);

                    new StringBuilder().append(TAG).append(" SurfaceView.getHolder().setKeepScreenOn(").append(b)
                        .append(").");
                }
            }
        }

        // 设置屏幕常亮
        if (screenWakeLock == null) {
            // No lock exists and none is needed, so none is created.
            if (!b) {
                return;
            }

            screenWakeLock = ((PowerManager) appContext.getSystemService(Context.POWER_SERVICE))
                .newWakeLock(
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
                    TAG + "-ScreenLock"
                );
        }

        if (b && !screenWakeLock.isHeld()) {
            screenWakeLock.acquire();
        } else if (!b && screenWakeLock.isHeld()) {
            screenWakeLock.release();

            // A detached player drops the lock object, and a later need creates a fresh one.
            if (!attached) {
                screenWakeLock = null;
            }
        }
    }

    /**
     * 设置当前在哪个View上显示
     *
     * @param videoView VideoView
     */
    private synchronized void setSurfaceViewDisplay(SurfaceView videoView) {
        // Assigns a SurfaceView as display and output; null unbinds the surface from the player.
        // The callback is created once and attached to the holder, and when the surface already
        // exists surfaceCreated() is called by hand, since the holder will not report that
        // creation again.
        this.displayView = videoView;

        this.surfaceView = videoView;

        // 释放显示 SurfaceView
        if (this.surfaceView == null) {
            new StringBuilder().append(TAG).append(" setDisplayView(), SurfaceView is null.");
            setDisplayHolder((SurfaceHolder) null);

            return;
        }

        if (surfaceCallback == null) {
            surfaceCallback = new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    new StringBuilder().append(TAG).append(" SurfaceView surfaceCreated().");

                    setDisplayHolder(holder);

                    // 记录显示 View 的尺寸
                    if (surfaceView != null) {
                        // The layout param width may be -1 or -2; only a 0 param falls back to the
                        // measured width.
                        viewWidth = surfaceView.getLayoutParams().width;
                        if (viewWidth == 0) {
                            viewWidth = surfaceView.getWidth();
                        }

                        viewHeight = surfaceView.getLayoutParams().height;
                        if (viewHeight == 0) {
                            viewHeight = surfaceView.getHeight();
                        }

                        new StringBuilder().append(TAG).append(" setDisplayViewSize(), width = ").append(viewWidth)
                            .append(", height = ").append(viewHeight);
                    }
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format,
                                           int width, int height) {
                    new StringBuilder().append(TAG).append(" SurfaceView surfaceChanged(").append(format)
                        .append(", ").append(width).append(", ").append(height).append(").");

                    // 尺寸改变时重新记录
                    if (surfaceView != null) {
                        viewWidth = surfaceView.getLayoutParams().width;
                        if (viewWidth == 0) {
                            viewWidth = surfaceView.getWidth();
                        }

                        viewHeight = surfaceView.getLayoutParams().height;
                        if (viewHeight == 0) {
                            viewHeight = surfaceView.getHeight();
                        }

                        new StringBuilder().append(TAG).append(" setDisplayViewSize(), width = ").append(viewWidth)
                            .append(", height = ").append(viewHeight);
                    }
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    Log.e(TAG, TAG + " SurfaceView surfaceDestroyed().");

                    // 当前不在显示，不相关
                    if (displayView == surfaceView) {
                        // Detaches only when this SurfaceView is still the current display, so
                        // destroying an old view does not cut the output of a newer one.
                        setDisplayHolder((SurfaceHolder) null);
                    }
                }
            };
        }

        SurfaceHolder holder = this.surfaceView.getHolder();
        if (holder == null) {
            Log.e(TAG, TAG + " SurfaceView.getHolder() returns null.");
        } else {
            Surface surface = holder.getSurface();
            boolean holderValid = surface != null && surface.isValid();

            new StringBuilder().append(TAG)
                .append(" setDisplayView(), SurfaceView.getHolder().getSurface().isValid() : ").append(holderValid);

            // setType() is ignored from API 11 on; older platforms need PUSH_BUFFERS for
            // MediaPlayer output.
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

            holder.addCallback(surfaceCallback);

            // Surface 已可用时不会再回调，手动调用
            if (holderValid) {
                new StringBuilder().append(TAG).append(" call SurfaceHolder.Callback.surfaceCreated() manually.");
                surfaceCallback.surfaceCreated(holder);
            }
        }
    }

    /**
     * View显示
     *
     * @param textureView TextureView
     */
    public final synchronized void setTextureViewDisplay(TextureView textureView) {
        // TextureView counterpart of setSurfaceViewDisplay(). It assigns the view, installs the
        // listener and attaches at once when the texture is already available; null unbinds the
        // output surface.
        this.displayView = textureView;

        this.textureView = textureView;

        // 释放显示 TextureView
        if (this.textureView == null) {
            new StringBuilder().append(TAG).append(" setDisplayView(), TextureView is null.");
            setDisplaySurface((Surface) null);

            return;
        }

        // 创建listener
        if (textureListener == null) {
            textureListener = new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    new StringBuilder().append(TAG).append(" TextureView onSurfaceTextureAvailable().");

                    // A new Surface wraps the SurfaceTexture each time it becomes available.
                    setDisplaySurface(new Surface(surface));

                    // 记录显示 View 的尺寸
                    TextureView view = PlaylistPlayer.this.textureView;
                    if (view != null) {
                        // Sizes come from the layout params, not the callback's width and height,
                        // with the measured size used when a param is 0.
                        viewWidth = view.getLayoutParams().width;
                        if (viewWidth == 0) {
                            viewWidth = view.getWidth();
                        }

                        viewHeight = view.getLayoutParams().height;
                        if (viewHeight == 0) {
                            viewHeight = view.getHeight();
                        }

                        new StringBuilder().append(TAG).append(" setDisplayViewSize(), width = ").append(viewWidth)
                            .append(", height = ").append(viewHeight);
                    }
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                    new StringBuilder().append(TAG).append(" TextureView onSurfaceTextureSizeChanged(")
                        .append(width).append(", ").append(height).append(").");

                    // 尺寸改变时重新记录
                    TextureView view = PlaylistPlayer.this.textureView;
                    if (view != null) {
                        viewWidth = view.getLayoutParams().width;
                        if (viewWidth == 0) {
                            viewWidth = view.getWidth();
                        }

                        viewHeight = view.getLayoutParams().height;
                        if (viewHeight == 0) {
                            viewHeight = view.getHeight();
                        }

                        new StringBuilder().append(TAG).append(" setDisplayViewSize(), width = ").append(viewWidth)
                            .append(", height = ").append(viewHeight);
                    }
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    Log.e(TAG, TAG + " TextureView onSurfaceTextureDestroyed().");

                    // 当前不在显示，不相关
                    if (displayView == PlaylistPlayer.this.textureView) {
                        setDisplaySurface((Surface) null);
                    }

                    // Returning true lets TextureView release the SurfaceTexture itself after this
                    // call.
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                }
            };
        }

        new StringBuilder().append(TAG).append(" setDisplayView(), TextureView.isAvailable() : ")
            .append(textureView.isAvailable());

        // Replaces any listener previously set on this view.
        textureView.setSurfaceTextureListener(textureListener);

        // SurfaceTexture 已可用时不会再回调，手动调用
        if (textureView.isAvailable()) {
            new StringBuilder().append(TAG)
                .append(" call SurfaceTextureListener.onSurfaceTextureAvailable() manually.");

            textureListener.onSurfaceTextureAvailable(
                textureView.getSurfaceTexture(), textureView.getWidth(), textureView.getHeight()
            );
        }
    }
    //endregion

    //region 视频缩放

    /**
     * 设置显示View的尺寸
     *
     * @param displayView 显示View
     * @param viewW       宽度
     * @param viewH       高度
     */
    static void resizeDisplayView(View displayView, int viewW, int viewH) {
        // Writes the size into the layout params of displayView. MIN_VALUE in either argument
        // means unknown and aborts. A size equal to the current params is skipped, so
        // setLayoutParams() and the relayout it requests happen only on real changes.
        if (displayView == null) {
            return;
        }

        if (viewW == Integer.MIN_VALUE || viewH == Integer.MIN_VALUE) {
            Log.e(TAG, TAG + " resizeDisplayView() failed : video size not known.");
            return;
        }

        ViewGroup.LayoutParams params = displayView.getLayoutParams();

        if (params.width == viewW && params.height == viewH) {
            new StringBuilder().append(TAG).append(" no need to resizeDisplayView(").append(viewW).append(", ")
                .append(viewH).append(").");
            return;
        }

        params.width = viewW;
        params.height = viewH;

        new StringBuilder().append(TAG).append(" resizeDisplayView(").append(viewW).append(", ").append(viewH)
            .append(").");

        displayView.setLayoutParams(params);
    }

    /**
     * 将Matrix方式应用到纹理上，按视频比例缩放
     *
     * @param viewW 视图尺寸宽度
     * @param viewH 视图尺寸高度
     */
    @SuppressLint("NewApi")
    final void scaleTextureView(int viewW, int viewH) {
        // Negative sizes come from MATCH_PARENT (-1) or WRAP_CONTENT (-2) layout params or the
        // Integer.MIN_VALUE "unknown" marker, and leave the current transform untouched, as does
        // a video size not known yet (zero).
        if (textureView == null || viewW < 0 || viewH < 0 || videoWidth <= 0 || videoHeight <= 0) {
            return;
        }

        // TextureView stretches its content to the view bounds; this transform restores the
        // video's aspect and fills the view, cropping the overflow. Example: a 1080x1080 view and
        // a 1920x1080 video give wScale 0.5625, hScale 1.0 and maxScale 1.0, so x is scaled by
        // 1.778 and y by 1.0 around the centre (540, 540), cropping left and right.
        float wScale = (float) viewW / videoWidth;
        float hScale = (float) viewH / videoHeight;
        float maxScale = Math.max(wScale, hScale);

        Matrix matrix = new Matrix();
        float wPivot = (float) viewW / 2;
        float hPivot = (float) viewH / 2;
        matrix.setScale(maxScale / wScale, maxScale / hScale, wPivot, hPivot);
        textureView.setTransform(matrix);
    }

    //endregion

    //region 播放宿主

    @Override
    public String toString() {
        return description;
    }

    /**
     * 暂停其它已登记的播放器
     *
     * @param caller 调用者，播放自己
     */
    private static synchronized void pauseOthers(PlaylistPlayer caller) {
        // Pauses every other live registered player, but only when the caller itself is
        // registered. Static synchronized, so concurrent starts are serialised on the class. A
        // target that is not STARTED or PAUSED only records pendingState PAUSED.
        if (caller == null) {
            return;
        }

        long time = System.currentTimeMillis();

        boolean contains = false;
        for (WeakReference<PlaylistPlayer> player : instances) {
            if (player.get() == caller) {
                contains = true;
                break;
            }
        }
        if (contains) {
            for (WeakReference<PlaylistPlayer> player : instances) {
                PlaylistPlayer pl = player.get();
                if (pl != null && pl != caller) {
                    new StringBuilder().append(TAG).append(" pauseOthers() : ").append(pl);
                    pl.pause();
                }
            }
        }

        new StringBuilder().append(TAG).append(" pauseOthers() cost ")
            .append(System.currentTimeMillis() - time).append(" ms.");
    }
    //endregion

    //region 时间格式

    public static String formatTime(long milliseconds, boolean showHours) {
        // Formats milliseconds rounded to the nearest second. Example: 65400 ms gives 65 s and
        // prints 01:05; 3599500 ms rounds to 3600 s and prints 01:00:00 with hours or 60:00
        // without. Zero or a negative value prints 00:00 or 00:00:00.
        String result;

        if (milliseconds <= 0) {
            result = showHours ? "00:00:00" : "00:00";
        } else {
            int totalSeconds = Math.round((float) milliseconds / 1000);
            int hours;
            int minutes;
            int seconds;
            if (showHours) {
                hours = totalSeconds / 3600;
                minutes = totalSeconds % 3600 / 60;
                seconds = totalSeconds % 60;
            } else {
                // Without hours, minutes are not wrapped, e.g. 3725 s prints 62:05.
                minutes = totalSeconds / 60;
                seconds = totalSeconds % 60;
                hours = 0;
            }

            // Values below 10 get a leading zero; 100 hours or more print all their digits.
            String hrString = hours >= 10 ? String.valueOf(hours) : "0" + hours;
            String minString = minutes >= 10 ? String.valueOf(minutes) : "0" + minutes;
            String secString = seconds >= 10 ? String.valueOf(seconds) : "0" + seconds;

            result = showHours ? hrString + ":" + minString + ":" + secString : minString + ":" + secString;
        }

        return result;
    }
    //endregion
}
