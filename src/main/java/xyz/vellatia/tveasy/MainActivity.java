/*
 * Plays live TV channels from a backend in a full-screen ExoPlayer, with side panels for channel
 * groups and settings, a verification-code login dialog, one-time onboarding and update prompts.
 * Startup sends the device id and stored token through ApiClient on a single background executor,
 * and each result returns to the UI thread to fill the groups, pick a channel and start playback.
 * Each channel's sources are tried in an order that puts the remembered source first. A playback
 * generation counter is bumped for every attempt, so delayed tasks, resolver results and player
 * events from an older attempt do nothing. Player listeners and a 3-second watchdog report source
 * health to the backend and react to errors, long buffering, frozen or missing video and heavy
 * frame drops: they retry a source once, move to the next source, then move to the next channel. A
 * loading cover hides each transition until enough fresh frames have rendered.
 */
package xyz.vellatia.tveasy;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.video.VideoFrameMetadataListener;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends AppCompatActivity {
    /**
     * If the player is playing with a video track selected but no first frame for this long after
     * the source started, evaluateMissingVideo fails the source as no_video.
     */
    private static final long NO_VIDEO_TIMEOUT_MS = 10_000L;
    private static final String PREFS = "tveasy";
    private static final String PREF_TOKEN = "session_token";
    private static final String PREF_FALLBACK_DEVICE = "fallback_device_id";
    private static final String PREF_LAST_CHANNEL_ID = "last_channel_id";
    /**
     * Per-channel keys get the channel id appended. For channel 42 this gives last_source_id_42
     * for the numeric source id and last_source_key_42 for the SourceIdentity key of the source
     * URL.
     */
    private static final String PREF_LAST_SOURCE_PREFIX = "last_source_id_";
    private static final String PREF_LAST_SOURCE_KEY_PREFIX = "last_source_key_";
    /**
     * Wait before replaying a source on its single allowed retry in tryNextSource.
     */
    private static final long SOURCE_RETRY_DELAY_MS = 900L;
    private static final String PREF_REVERSE_TV_CHANNEL_KEYS = "reverse_tv_channel_keys";
    private static final String PREF_ASPECT_MODE = "aspect_mode";
    /**
     * Watchdog limits. If the playback position moves less than 500 ms in
     * PLAYBACK_FROZEN_TIMEOUT_MS, the source fails as playback_frozen. If no video frame tick
     * arrives for VIDEO_FROZEN_TIMEOUT_MS, it fails as video_frozen.
     */
    private static final long PLAYBACK_FROZEN_TIMEOUT_MS = 9_000L;
    private static final long VIDEO_FROZEN_TIMEOUT_MS = 8_000L;
    /**
     * Stutter checks start 15 s after the first frame, with expected frames assumed at 25 fps. At
     * 15 s the baseline is 375 frames, so 132 dropped frames (35%) report a stall once and 225
     * (60%) fail the source.
     */
    private static final long STUTTER_WINDOW_MS = 15_000L;
    private static final int STUTTER_ASSUMED_FPS = 25;
    private static final int STUTTER_REPORT_PERCENT = 35;
    private static final int STUTTER_SWITCH_PERCENT = 60;
    /**
     * The loading cover fades out over 200 ms once three things hold: at least 3 frames counted,
     * the first frame at least 600 ms old, and the newest frame at most 500 ms old. The check
     * repeats every 200 ms until then.
     */
    private static final long PLAYBACK_REVEAL_FADE_MS = 200L;
    private static final long PLAYBACK_REVEAL_MAX_FRAME_AGE_MS = 500L;
    private static final long PLAYBACK_REVEAL_MIN_AGE_MS = 600L;
    private static final int PLAYBACK_REVEAL_MIN_FRAMES = 3;
    private static final long PLAYBACK_REVEAL_CHECK_MS = 200L;

    /**
     * Stored in preferences as plain ints. cycleAspectMode steps through them in the order listed,
     * and isKnownAspectMode rejects any other stored value.
     */
    private static final int ASPECT_AUTO = 0;
    private static final int ASPECT_UNIFY_16_9 = 1;
    private static final int ASPECT_FILL = 2;
    private static final int ASPECT_FORCE_4_3 = 4;

    /**
     * DefaultLoadControl settings: keep 15 to 45 s buffered, start playback once 1.5 s is
     * buffered, and resume after a rebuffer once 3 s is buffered.
     */
    private static final int BUFFER_MIN_MS = 15_000;
    private static final int BUFFER_MAX_MS = 45_000;
    private static final int BUFFER_FOR_PLAYBACK_MS = 1_500;
    private static final int BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS = 3_000;
    /**
     * Applied only to the HTTP data source built for HLS streams over http or https.
     */
    private static final int HTTP_CONNECT_TIMEOUT_MS = 6_000;
    private static final int HTTP_READ_TIMEOUT_MS = 12_000;
    /**
     * A source still READY, playing and showing frames this long after reaching READY is stored as
     * the channel's remembered source and reported as normal.
     */
    private static final long NORMAL_CONFIRMATION_MS = 30_000L;

    private final ApiClient api = new ApiClient();
    /**
     * All network work runs in order on this one thread: startup, update checks, login, resolver
     * lookups and playback reports. A slow request delays whatever is queued behind it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Used for watchdog, reveal, confirmation and countdown tasks. onDestroy clears all of them at
     * once.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final List<Models.Group> groups = new ArrayList<>();
    private final List<Models.Channel> allChannels = new ArrayList<>();
    /**
     * Ids of channels that ran out of sources since the list was last cleared. It is cleared by a
     * manual channel pick, a channel switch or any READY state. handleChannelFailure skips these
     * ids and stops auto-switching once every channel is in the set.
     */
    private final Set<Long> failedChannels = new HashSet<>();
    /**
     * Indexes into currentChannel.sources in the order they are tried. currentSourceAttempt is the
     * position in this list.
     */
    private final List<Integer> sourceAttemptOrder = new ArrayList<>();

    private SharedPreferences preferences;
    private boolean television;
    private boolean reverseTvChannelKeys;
    private int aspectMode = ASPECT_AUTO;

    private PlayerView playerView;
    private TextView debugBadge;
    private AspectRatioFrameLayout contentFrame;
    private RecyclerView channelList;
    private RecyclerView groupList;
    private TextView emptyText;
    private TextView accountStatus;
    private TextView channelCount;
    private TextView resizeModeSetting;
    private TextView reverseChannelKeysSetting;
    private TextView updateSetting;
    private View onboardingOverlay;
    private TextView onboardingDevice;
    private TextView onboardingTitle;
    private TextView onboardingBody;
    private TextView onboardingHint;
    private View onboardingConfirm;
    private View channelPanel;
    private View settingsPanel;
    private View panelScrim;
    private View loadingPanel;
    private View playbackLoadingBackdrop;
    private View playbackLoadingSpinner;
    private TextView loadingText;
    private TextView playbackLoadingText;
    private ChannelAdapter channelAdapter;
    private GroupAdapter groupAdapter;

    private ExoPlayer player;
    private Dialog authDialog;
    private AppUpdateManager updateManager;
    private boolean updateBlocking;
    private boolean updateCheckInProgress;
    private Models.AppUpdate pendingOptionalUpdate;

    private Models.Group activeGroup;
    private Models.Channel currentChannel;
    /**
     * Index into currentChannel.sources of the source now playing. It is also the value shown to
     * users plus one as the line number.
     */
    private int currentSourceIndex;
    /**
     * Position within sourceAttemptOrder. When it reaches the list size the channel has no sources
     * left.
     */
    private int currentSourceAttempt;
    /**
     * Whether the current source index has used its one retry. It resets only when a different
     * source index starts playing.
     */
    private boolean currentSourceRetried;
    /**
     * Zero while not buffering. Otherwise it holds the elapsedRealtime at which the current
     * buffering stretch began.
     */
    private long bufferingStartedAt;
    private long sourceStartedAt;
    /**
     * Set on the first READY of an attempt. After that the watchdog allows 10 s of buffering
     * instead of 15 s, and rebuffers count as stalls.
     */
    private boolean currentSourceReady;
    /**
     * Last status sent for this session. reportCurrentSource drops an immediate repeat of the same
     * status, and finishCurrentSession treats failed, switched or stopped as already closed.
     */
    private String lastReportedStatus = "";
    /**
     * Incremented once per source attempt by resetPlaybackObservation. Delayed tasks and listeners
     * capture it and give up once it has moved on. It is volatile because the frame metadata
     * callback also reads it.
     */
    private volatile long playbackGeneration;
    /**
     * Position at the last observed progress, or -1 before the first progress check of an attempt.
     */
    private long lastObservedPlaybackPosition = -1L;
    /**
     * Time of the latest known video frame activity. It starts at the source start time and is
     * written by both the frame callback and the analytics listener.
     */
    private volatile long lastVideoFrameAt;
    private long lastPlaybackProgressAt;
    /**
     * True while the loading cover is shown. Frame callbacks only post to the main thread while
     * this is set.
     */
    private volatile boolean playbackTransitionCovered;
    /**
     * Generation that already has a reveal check queued, so at most one check is pending per
     * attempt. It is -1 when none is queued.
     */
    private long playbackRevealScheduledGeneration = -1L;
    /**
     * New random id per source attempt. It is empty before the first attempt, which suppresses
     * every report.
     */
    private String playbackSessionId = "";
    /**
     * Source index most recently started. beginCurrentSource compares against it to decide whether
     * the retry flag resets.
     */
    private int lastPlayedSourceIndex = -1;
    /**
     * Becomes true on the first frame tick of an attempt. The video_frozen check waits for it, so
     * a renderer that never ticks is not judged.
     */
    private volatile boolean videoFrameTicksSeen;
    private VideoFrameMetadataListener videoFrameMetadataListener;
    /**
     * Per-attempt counters included in each report. All are reset in resetPlaybackObservation.
     */
    private int currentBufferEvents;
    private int currentFailureEvents;
    private long totalBufferingMs;
    private long firstFrameRenderedAt;
    private int renderedVideoFrames;
    private int droppedFramesSinceFirstFrame;
    private boolean stutterReported;
    /**
     * Touch-down point in the centre zone, compared with the touch-up point to classify a swipe.
     */
    private float gestureStartX;
    private float gestureStartY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // All setup runs inside one try block. Any throwable goes to
        // LegacyDiagnosticApplication.recordAndShow and the activity finishes rather than
        // continuing with half-built state.
        try {
            LegacyDiagnosticApplication.stage(this, "MainActivity.onCreate:start");
            LegacyTlsCompat.install();
            LegacyDiagnosticApplication.stage(this, "MainActivity:AppCompat.onCreate");
            super.onCreate(savedInstanceState);
            // Keeps the display awake for as long as this window is shown.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            LegacyDiagnosticApplication.stage(this, "MainActivity:setContentView");
            setContentView(R.layout.activity_main);
            hideSystemUi();
            LegacyDiagnosticApplication.stage(this, "MainActivity:findViews");

        // Fixed to true here, so the television branches apply throughout: remote-key handling,
        // AUTO as the default aspect, the reverse-keys setting, and handleCenterGesture returning
        // false.
        television = true;
        preferences = getSharedPreferences(PREFS, MODE_PRIVATE);
        // While the update manager reports blocking, playback is paused. dispatchKeyEvent then
        // passes keys straight to default handling, and onResume does not restart the player.
        updateManager = new AppUpdateManager(this, blocking -> {
            updateBlocking = blocking;
            if (blocking && player != null) {
                player.pause();
            }
        });
        playerView = findViewById(R.id.player_view);
        debugBadge = findViewById(R.id.debug_badge);
        // Found by searching PlayerView's child views so the frame's ratio can be forced. If no
        // such frame exists, aspect changes only set the resize mode.
        contentFrame = findAspectRatioFrame(playerView);
        channelList = findViewById(R.id.channel_list);
        groupList = findViewById(R.id.group_list);
        emptyText = findViewById(R.id.empty_text);
        accountStatus = findViewById(R.id.account_status);
        channelCount = findViewById(R.id.channel_count);
        resizeModeSetting = findViewById(R.id.resize_mode_setting);
        reverseChannelKeysSetting = findViewById(R.id.reverse_channel_keys_setting);
        updateSetting = findViewById(R.id.update_setting);
        onboardingOverlay = findViewById(R.id.onboarding_overlay);
        onboardingDevice = findViewById(R.id.onboarding_device);
        onboardingTitle = findViewById(R.id.onboarding_title);
        onboardingBody = findViewById(R.id.onboarding_body);
        onboardingHint = findViewById(R.id.onboarding_hint);
        onboardingConfirm = findViewById(R.id.onboarding_confirm);
        channelPanel = findViewById(R.id.channel_panel);
        settingsPanel = findViewById(R.id.settings_panel);
        panelScrim = findViewById(R.id.panel_scrim);
        loadingPanel = findViewById(R.id.loading_panel);
        playbackLoadingBackdrop = findViewById(R.id.playback_loading_backdrop);
        playbackLoadingSpinner = findViewById(R.id.playback_loading_spinner);
        loadingText = findViewById(R.id.loading_text);
        playbackLoadingText = findViewById(R.id.playback_loading_text);
        ((TextView) findViewById(R.id.version_text)).setText("TVeasy 0.5.0-legacy44.6-updater");

        // Picking a channel from the list clears failedChannels so automatic skipping starts
        // fresh. The second argument supplies the line number shown on each row.
        channelAdapter = new ChannelAdapter(channel -> {
            failedChannels.clear();
            playChannel(channel);
            hidePanels();
        }, this::displayedSourceNumber);
        channelList.setLayoutManager(new LinearLayoutManager(this));
        channelList.setAdapter(channelAdapter);

        groupAdapter = new GroupAdapter(this::selectGroup);
        groupList.setLayoutManager(new LinearLayoutManager(this));
        groupList.setAdapter(groupAdapter);

        panelScrim.setOnClickListener(view -> hidePanels());
        findViewById(R.id.left_touch_zone).setOnClickListener(view -> showChannelPanel());
        findViewById(R.id.right_touch_zone).setOnClickListener(view -> showSettingsPanel());
        findViewById(R.id.center_touch_zone).setOnTouchListener(this::handleCenterGesture);
        accountStatus.setOnClickListener(view -> showAuthDialog(false));
        // A stored mode outside the known set falls back to the device default instead of leaving
        // applyAspectMode in its default branch with an odd value.
        int defaultAspectMode = television ? ASPECT_AUTO : ASPECT_UNIFY_16_9;
        aspectMode = preferences.getInt(PREF_ASPECT_MODE, defaultAspectMode);
        if (!isKnownAspectMode(aspectMode)) aspectMode = defaultAspectMode;
        resizeModeSetting.setOnClickListener(view -> cycleAspectMode());
        applyAspectMode();
        reverseTvChannelKeys = preferences.getBoolean(PREF_REVERSE_TV_CHANNEL_KEYS, false);
        if (television) {
            updateReverseChannelKeysLabel();
            reverseChannelKeysSetting.setOnClickListener(view -> toggleReverseChannelKeys());
        } else {
            reverseChannelKeysSetting.setVisibility(View.GONE);
        }
        onboardingConfirm.setOnClickListener(view -> dismissOnboarding());
        findViewById(R.id.reload_setting).setOnClickListener(view -> {
            hidePanels();
            startApp();
        });
        updateSetting.setOnClickListener(view -> checkForUpdates());

        LegacyDiagnosticApplication.stage(this, "MainActivity:initializePlayer");
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this);

        // Time thresholds take priority over byte-size thresholds, so these durations govern
        // buffering even for high-bitrate streams.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                        BUFFER_MIN_MS,
                        BUFFER_MAX_MS,
                        BUFFER_FOR_PLAYBACK_MS,
                        BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS)
                .setPrioritizeTimeOverSizeThresholds(true)
                .build();

        player = new ExoPlayer.Builder(this, renderersFactory)
                .setLoadControl(loadControl)
                .build();
        playerView.setPlayer(player);
        // The last video frame stays on screen while the player is reset between sources, beneath
        // the loading cover.
        playerView.setKeepContentOnPlayerReset(true);
        player.addAnalyticsListener(new AnalyticsListener() {
            @Override
            public void onRenderedFirstFrame(EventTime eventTime, Object output, long renderTimeMs) {
                // Events whose media item id does not carry the current generation belong to an
                // earlier attempt and are ignored.
                if (!isCurrentPlaybackEvent(eventTime)) {
                    return;
                }
                // Only the first rendered frame of an attempt starts the frame clock and sets the
                // count to 1. Later frames are counted by the frame metadata listener.
                if (firstFrameRenderedAt == 0L) {
                    long now = SystemClock.elapsedRealtime();
                    firstFrameRenderedAt = now;
                    lastVideoFrameAt = now;
                    renderedVideoFrames = 1;
                }
                schedulePlaybackReveal(playbackGeneration);
            }

            @Override
            public void onDroppedVideoFrames(EventTime eventTime, int droppedFrames, long elapsedMs) {
                // Dropped frames are counted only after the first frame, which is the same
                // starting point evaluateVideoStutter uses for its expected-frame baseline.
                if (firstFrameRenderedAt != 0L) droppedFramesSinceFirstFrame += droppedFrames;
            }

            @Override
            public void onVideoFrameProcessingOffset(
                    EventTime eventTime, long totalProcessingOffsetUs, int frameCount) {
                if (!isCurrentPlaybackEvent(eventTime)) {
                    return;
                }
                // Any processed-frame batch proves video is moving. This feeds the video_frozen
                // check and, while the cover is up, another reveal attempt.
                videoFrameTicksSeen = true;
                lastVideoFrameAt = SystemClock.elapsedRealtime();
                if (playbackTransitionCovered) schedulePlaybackReveal(playbackGeneration);
            }
        });
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_BUFFERING) {
                    handleBufferingStarted();
                } else if (state == Player.STATE_READY) {
                    // Reaching READY on any source clears the failed set, so a later channel
                    // failure searches all other channels again.
                    failedChannels.clear();
                    handlePlaybackReady();
                } else if (state == Player.STATE_ENDED) {
                    // A live stream reaching its end is treated as a source failure. "ended" is
                    // not retryable, so the next source starts immediately.
                    reportCurrentSource("failed", currentBufferingDuration(), "ended");
                    tryNextSource("ended");
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                // The error code name doubles as the retry reason. isRetryableFailure decides from
                // substrings of that name whether the same source gets one more try.
                reportCurrentSource("failed", currentBufferingDuration(), error.getErrorCodeName());
                tryNextSource(error.getErrorCodeName());
            }

            @Override
            public void onVideoSizeChanged(VideoSize videoSize) {
                // Re-applies the chosen aspect after every video size change, so forced 16:9 or
                // 4:3 ratios are kept when the stream's size changes.
                mainHandler.post(() -> applyAspectMode());
            }
        });

            LegacyDiagnosticApplication.stage(this, "MainActivity:startApp");
            startApp();
        } catch (Throwable error) {
            LegacyDiagnosticApplication.recordAndShow(this, error);
            finish();
        }
    }

    /**
     * A vertical swipe of at least 55 dp that is more vertical than horizontal changes channel (up
     * means next). Otherwise a horizontal swipe of at least 55 dp changes source (left means
     * next). For example, deltaY of -80 dp and deltaX of 20 dp gives switchChannel(1). On
     * television the touch is not consumed.
     */
    private boolean handleCenterGesture(View view, MotionEvent event) {
        if (television) return false;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            gestureStartX = event.getX();
            gestureStartY = event.getY();
            // Consuming ACTION_DOWN is what lets this listener receive the matching ACTION_UP.
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float deltaX = event.getX() - gestureStartX;
            float deltaY = event.getY() - gestureStartY;
            if (Math.abs(deltaY) >= dp(55) && Math.abs(deltaY) > Math.abs(deltaX)) {
                switchChannel(deltaY < 0 ? 1 : -1);
            } else if (Math.abs(deltaX) >= dp(55)) {
                switchSource(deltaX < 0 ? 1 : -1);
            }
        }
        return true;
    }

    /**
     * One backend call returns access state, channel groups, update and notice data. The response
     * goes to handleStartResponse and any exception message goes to showStartupError, both on the
     * UI thread.
     */
    private void startApp() {
        hidePanels();
        loadingPanel.setVisibility(View.VISIBLE);
        loadingText.setText("正在获取频道");
        // Read on the UI thread before the handoff. It is empty when no login has been stored.
        String token = preferences.getString(PREF_TOKEN, "");
        executor.execute(() -> {
            try {
                ApiClient.ApiResponse response = api.start(deviceId(), token);
                runOnUiThread(() -> handleStartResponse(response));
            } catch (Exception error) {
                runOnUiThread(() -> showStartupError(error.getMessage()));
            }
        });
    }

    /**
     * Reuses the startup call only for its update object. updateCheckInProgress and the disabled
     * button block overlapping checks until finishUpdateCheck runs after either outcome.
     */
    private void checkForUpdates() {
        if (updateCheckInProgress) return;
        updateCheckInProgress = true;
        updateSetting.setEnabled(false);
        updateSetting.setText("正在检查更新…");
        String token = preferences.getString(PREF_TOKEN, "");
        executor.execute(() -> {
            try {
                ApiClient.ApiResponse response = api.start(deviceId(), token);
                Models.AppUpdate update = Models.parseUpdate(response.body.optJSONObject("update"));
                runOnUiThread(() -> {
                    finishUpdateCheck();
                    // A missing or unavailable update only shows the up-to-date toast. An
                    // available one closes the panels first so the update prompt is not hidden
                    // behind them.
                    if (update != null && update.available) {
                        hidePanels();
                        updateManager.show(update);
                    } else {
                        Toast.makeText(this, "当前已是最新版本 0.5.0-legacy44.6-updater", Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    finishUpdateCheck();
                    Toast.makeText(this, "检查更新失败，请稍后重试", Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    private void finishUpdateCheck() {
        updateCheckInProgress = false;
        updateSetting.setEnabled(true);
        updateSetting.setText("检查更新");
    }

    /**
     * Checks run in order of priority. A required update stops everything else. A missing access
     * object is shown as a startup error. An authenticated response loads the channels. Otherwise
     * the stored token is dropped and login is forced.
     */
    private void handleStartResponse(ApiClient.ApiResponse response) {
        Models.AppUpdate update = Models.parseUpdate(response.body.optJSONObject("update"));
        if (update != null && update.available && update.required) {
            loadingPanel.setVisibility(View.GONE);
            // Cleared so that dismissing onboarding later cannot show a second, optional prompt
            // over the required one.
            pendingOptionalUpdate = null;
            updateManager.show(update);
            return;
        }
        JSONObject access = response.body.optJSONObject("access");
        if (access == null) {
            showStartupError(response.errorMessage());
            return;
        }
        if (access.optBoolean("authenticated")) {
            // Label falls back from account to username to a fixed signed-in text.
            accountStatus.setText(access.optString("account", access.optString("username", "已登录")));
            // Groups are replaced wholesale on every successful start, including after a reload
            // from settings.
            groups.clear();
            groups.addAll(Models.parseGroups(response.body.optJSONArray("groups")));
            loadingPanel.setVisibility(View.GONE);
            renderChannels();
            showOnboardingIfNeeded();
            // An optional update waits while onboarding is visible. dismissOnboarding shows it
            // once the overlay closes.
            if (update != null && update.available) {
                if (onboardingVisible()) {
                    pendingOptionalUpdate = update;
                } else {
                    updateManager.show(update);
                }
            }
            JSONObject notice = response.body.optJSONObject("notice");
            // A notice is shown only when it carries a non-empty message. The title falls back to
            // a fixed default.
            if (notice != null && !notice.optString("message").isEmpty()) {
                new AlertDialog.Builder(this)
                        .setTitle(notice.optString("title", "通知"))
                        .setMessage(notice.optString("message"))
                        .setPositiveButton("知道了", null)
                        .show();
            }
        } else {
            // The rejected token is removed so the next startApp call sends an empty one. The
            // login dialog cannot be cancelled in this state.
            preferences.edit().remove(PREF_TOKEN).apply();
            loadingPanel.setVisibility(View.GONE);
            showAuthDialog(true);
        }
    }

    /**
     * Flattens groups into allChannels in group order. That order drives up/down switching and the
     * auto-skip search. Playback starts only when nothing valid is playing: the saved channel if
     * it still exists, else the first channel.
     */
    private void renderChannels() {
        allChannels.clear();
        for (Models.Group group : groups) allChannels.addAll(group.channels);
        channelCount.setText("共 " + allChannels.size() + " 个");
        // Keeps the selected group across reloads when a group with the same id still exists.
        // Otherwise the first group is selected, or none when the list is empty.
        if (activeGroup == null || indexOfGroup(activeGroup.id) < 0) {
            activeGroup = groups.isEmpty() ? null : groups.get(0);
        }
        groupAdapter.submit(groups, activeGroup == null ? -1 : activeGroup.id);
        submitActiveGroupChannels();
        if (allChannels.isEmpty()) {
            channelList.setVisibility(View.GONE);
            groupList.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
            return;
        }
        channelList.setVisibility(View.VISIBLE);
        groupList.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);
        // For example, a saved id of 17 that is missing after a reload gives restoredIndex -1, so
        // channel 0 plays. A saved id found at index 5 plays that channel.
        if (currentChannel == null || indexOfChannel(currentChannel.id) < 0) {
            long lastId = preferences.getLong(PREF_LAST_CHANNEL_ID, -1L);
            int restoredIndex = lastId < 0 ? -1 : indexOfChannel(lastId);
            playChannel(allChannels.get(restoredIndex >= 0 ? restoredIndex : 0));
        }
    }

    /**
     * Shown once per device type. The flag is written only when the user dismisses the overlay, so
     * it reappears on each start until then.
     */
    private void showOnboardingIfNeeded() {
        String key = onboardingPreferenceKey();
        if (preferences.getBoolean(key, false)) return;
        if (television) {
            onboardingDevice.setText("电视端操作");
            onboardingTitle.setText("用遥控器轻松换台");
            onboardingBody.setText(
                    "OK 键      打开频道列表\n" +
                    "菜单键      打开右侧设置\n" +
                    "上 / 下键   循环切换频道\n" +
                    "左 / 右键   切换当前频道线路\n" +
                    "返回键      关闭频道或设置面板");
            onboardingHint.setText("线路播放失败时，TVeasy 会自动尝试备用线路。");
        } else {
            onboardingDevice.setText("手机端操作");
            onboardingTitle.setText("通过点击和滑动控制");
            onboardingBody.setText(
                    "点击左侧      打开频道列表\n" +
                    "点击右侧      打开设置\n" +
                    "中间上下滑动  循环切换频道\n" +
                    "中间左右滑动  切换当前频道线路\n" +
                    "点击空白处    关闭频道或设置面板");
            onboardingHint.setText("这些操作都在播放画面上完成，不需要常驻按钮。");
        }
        onboardingOverlay.setVisibility(View.VISIBLE);
        // Focus goes to the confirm control so a remote's OK key can reach it.
        onboardingConfirm.requestFocus();
    }

    private void dismissOnboarding() {
        // Persisted before the overlay hides, so a crash after dismissal does not show onboarding
        // again.
        preferences.edit().putBoolean(onboardingPreferenceKey(), true).apply();
        onboardingOverlay.setVisibility(View.GONE);
        if (pendingOptionalUpdate != null) {
            Models.AppUpdate update = pendingOptionalUpdate;
            pendingOptionalUpdate = null;
            updateManager.show(update);
        }
    }

    /**
     * Separate keys for TV and phone, so each control guide is shown once per layout.
     */
    private String onboardingPreferenceKey() {
        return television ? "onboarding_tv_v1" : "onboarding_phone_v1";
    }

    private boolean onboardingVisible() {
        return onboardingOverlay != null && onboardingOverlay.getVisibility() == View.VISIBLE;
    }

    /**
     * Opens on the group holding the current channel, falling back to activeGroup and then to the
     * first group. Focus goes to the current channel's row, or to the group row when that channel
     * is not in the group.
     */
    private void showChannelPanel() {
        settingsPanel.setVisibility(View.GONE);
        panelScrim.setVisibility(View.VISIBLE);
        channelPanel.setVisibility(View.VISIBLE);
        Models.Group currentGroup = currentChannel == null ? null : groupOfChannel(currentChannel.id);
        if (currentGroup == null) currentGroup = activeGroup;
        if (currentGroup == null && !groups.isEmpty()) currentGroup = groups.get(0);
        if (currentGroup != null) selectGroup(currentGroup);
        int index = currentChannel == null ? -1 : indexInActiveGroup(currentChannel.id);
        if (index < 0) {
            focusActiveGroupItem();
            return;
        }
        focusRecyclerItem(channelList, index);
    }

    private void focusActiveGroupItem() {
        int index = activeGroup == null ? 0 : indexOfGroup(activeGroup.id);
        focusRecyclerItem(groupList, Math.max(0, index));
    }

    private void focusActiveChannelItem() {
        int index = currentChannel == null ? -1 : indexInActiveGroup(currentChannel.id);
        focusRecyclerItem(channelList, Math.max(0, index));
    }

    /**
     * Clamps the position to the last item, so asking for 7 in a 5-item list focuses 4. Then
     * scrolls there and posts the focus request, so it runs after layout has bound the row. If the
     * row is still not bound, the list itself takes focus.
     */
    private void focusRecyclerItem(RecyclerView recyclerView, int position) {
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        if (adapter == null || adapter.getItemCount() == 0) return;
        int safePosition = Math.min(position, adapter.getItemCount() - 1);
        recyclerView.scrollToPosition(safePosition);
        recyclerView.post(() -> {
            RecyclerView.ViewHolder holder =
                    recyclerView.findViewHolderForAdapterPosition(safePosition);
            if (holder != null) {
                holder.itemView.requestFocus();
            } else {
                recyclerView.requestFocus();
            }
        });
    }

    /**
     * Changes only which group is highlighted and whose channels are listed. Playback is
     * untouched.
     */
    private void selectGroup(Models.Group group) {
        if (group == null) return;
        activeGroup = group;
        groupAdapter.setSelected(group.id);
        submitActiveGroupChannels();
    }

    private void submitActiveGroupChannels() {
        List<Models.Channel> channels = activeGroup == null
                ? Collections.emptyList()
                : activeGroup.channels;
        // Passes the current channel id for highlighting, or -1 when nothing plays.
        channelAdapter.submit(channels, currentChannel == null ? -1 : currentChannel.id);
    }

    private int indexOfGroup(long groupId) {
        for (int index = 0; index < groups.size(); index++) {
            if (groups.get(index).id == groupId) return index;
        }
        return -1;
    }

    /**
     * Returns the first group containing the channel, so a channel listed in several groups always
     * maps to the earliest one.
     */
    private Models.Group groupOfChannel(long channelId) {
        for (Models.Group group : groups) {
            for (Models.Channel channel : group.channels) {
                if (channel.id == channelId) return group;
            }
        }
        return null;
    }

    private int indexInActiveGroup(long channelId) {
        if (activeGroup == null) return -1;
        for (int index = 0; index < activeGroup.channels.size(); index++) {
            if (activeGroup.channels.get(index).id == channelId) return index;
        }
        return -1;
    }

    /**
     * Opens settings with focus on the account entry, which opens the login dialog when clicked.
     */
    private void showSettingsPanel() {
        channelPanel.setVisibility(View.GONE);
        panelScrim.setVisibility(View.VISIBLE);
        settingsPanel.setVisibility(View.VISIBLE);
        accountStatus.requestFocus();
    }

    private void hidePanels() {
        channelPanel.setVisibility(View.GONE);
        settingsPanel.setVisibility(View.GONE);
        panelScrim.setVisibility(View.GONE);
    }

    private boolean panelVisible() {
        return channelPanel.getVisibility() == View.VISIBLE
                || settingsPanel.getVisibility() == View.VISIBLE;
    }

    /**
     * Moves through allChannels with wraparound. Adding the size before the modulo keeps a
     * negative step in range: at index 0 of 10 channels, direction -1 gives (0 - 1 + 10) % 10 = 9.
     * If the current channel is no longer listed, playback starts at index 0.
     */
    private void switchChannel(int direction) {
        if (allChannels.isEmpty()) return;
        failedChannels.clear();
        int currentIndex = currentChannel == null ? -1 : indexOfChannel(currentChannel.id);
        int nextIndex = currentIndex < 0
                ? 0 : (currentIndex + direction + allChannels.size()) % allChannels.size();
        playChannel(allChannels.get(nextIndex));
    }

    private int indexOfChannel(long channelId) {
        for (int index = 0; index < allChannels.size(); index++) {
            if (allChannels.get(index).id == channelId) return index;
        }
        return -1;
    }

    private void playChannel(Models.Channel channel) {
        // Must run while currentChannel still refers to the previous channel, because the report
        // reads the current channel and source.
        finishCurrentSession("switched", "channel_switch");
        currentChannel = channel;
        // The channel id is saved before playback succeeds, so a restart returns to the last
        // channel tried even if it failed.
        preferences.edit().putLong(PREF_LAST_CHANNEL_ID, channel.id).apply();
        prepareSourceOrder(channel);
        channelAdapter.setSelected(channel.id);
        // A channel with no sources counts as failed after 500 ms, which moves on to the next
        // channel, unless the user has changed channel meanwhile.
        if (channel.sources.isEmpty()) {
            player.stop();
            playerView.postDelayed(() -> {
                if (currentChannel != null && currentChannel.id == channel.id) handleChannelFailure();
            }, 500);
            return;
        }
        playCurrentSource();
    }

    /**
     * Does nothing when no channel is set, the channel has no sources, or every attempt has been
     * used. The previous frame listener is detached and the player paused before the new attempt
     * begins.
     */
    private void playCurrentSource() {
        if (currentChannel == null || sourceAttemptOrder.isEmpty()
                || currentSourceAttempt >= sourceAttemptOrder.size()) return;
        clearVideoFrameMetadataListener();
        player.pause();
        beginCurrentSource();
    }

    /**
     * Starts the attempt at currentSourceAttempt: covers the screen, begins a new generation and
     * session, and reports starting. URLs for which MiguResolver or TianjinResolver return a
     * non-empty id or key are resolved on the executor first. All others play as given.
     */
    private void beginCurrentSource() {
        if (currentChannel == null || sourceAttemptOrder.isEmpty()
                || currentSourceAttempt >= sourceAttemptOrder.size()) return;
        int resolvedSourceIndex = sourceAttemptOrder.get(currentSourceAttempt);
        // A replay of the same index, as in a retry, keeps currentSourceRetried set, so the next
        // failure on it moves on. A different index clears the flag.
        if (resolvedSourceIndex != lastPlayedSourceIndex) {
            lastPlayedSourceIndex = resolvedSourceIndex;
            currentSourceRetried = false;
        }
        currentSourceIndex = resolvedSourceIndex;
        channelAdapter.refreshSource(currentChannel.id);
        String sourceUrl = currentChannel.sources.get(currentSourceIndex);
        // The cover is shown before the generation bump so it names the new line number. The
        // starting report follows the reset so it carries the new session id.
        showPlaybackLoading();
        resetPlaybackObservation();
        reportCurrentSource("starting", 0, "");
        // Captured so a resolver result that arrives after the user has moved on can be recognised
        // and dropped.
        long generation = playbackGeneration;
        String miguProgramId = MiguResolver.programId(sourceUrl);
        if (!miguProgramId.isEmpty()) {
            executor.execute(() -> {
                try {
                    String resolvedUrl = MiguResolver.resolve(miguProgramId);
                    runOnUiThread(() -> startResolvedSource(resolvedUrl, generation));
                } catch (Exception ignored) {
                    runOnUiThread(() -> {
                        // A resolver failure for a superseded attempt is dropped. A successful
                        // result is checked the same way inside startResolvedSource.
                        if (generation != playbackGeneration) return;
                        reportCurrentSource("failed", currentBufferingDuration(), "migu_resolve_failed");
                        tryNextSource("migu_resolve_failed");
                    });
                }
            });
            return;
        }
        String tianjinChannelKey = TianjinResolver.channelKey(sourceUrl);
        if (!tianjinChannelKey.isEmpty()) {
            executor.execute(() -> {
                try {
                    String resolvedUrl = TianjinResolver.resolve(tianjinChannelKey);
                    runOnUiThread(() -> startResolvedSource(resolvedUrl, generation));
                } catch (Exception ignored) {
                    runOnUiThread(() -> {
                        if (generation != playbackGeneration) return;
                        reportCurrentSource("failed", currentBufferingDuration(), "tianjin_resolve_failed");
                        tryNextSource("tianjin_resolve_failed");
                    });
                }
            });
            return;
        }
        startResolvedSource(sourceUrl, generation);
    }

    /**
     * Ignores stale results. The media id embeds the generation so isCurrentPlaybackEvent can
     * match events to this item. HLS over http or https gets its own HTTP source with timeouts,
     * cross-protocol redirects, a chosen user agent and optional Referer. Every other case hands
     * the item to the player's default media source.
     */
    private void startResolvedSource(String sourceUrl, long generation) {
        if (generation != playbackGeneration || currentChannel == null) return;
        installVideoFrameMetadataListener(generation);
        MediaItem.Builder mediaItemBuilder = new MediaItem.Builder()
                .setUri(sourceUrl)
                .setMediaId("playback-" + generation);
        // Only the hls and flv channel types get a MIME hint. Any other type leaves format
        // detection to the player.
        if ("hls".equals(currentChannel.type)) {
            mediaItemBuilder.setMimeType(MimeTypes.APPLICATION_M3U8);
        } else if ("flv".equals(currentChannel.type)) {
            mediaItemBuilder.setMimeType(MimeTypes.VIDEO_FLV);
        }
        MediaItem mediaItem = mediaItemBuilder.build();
        String scheme = Uri.parse(sourceUrl).getScheme();
        boolean httpSource = scheme != null
                && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"));
        if ("hls".equals(currentChannel.type) && httpSource) {
            // The user agent depends on whether TianjinResolver.isOfficialMediaUrl accepts the
            // URL. Otherwise the app's own agent string is used.
            String userAgent = TianjinResolver.isOfficialMediaUrl(sourceUrl)
                    ? TianjinResolver.mediaUserAgent()
                    : "TVeasy-Android/0.5.0-legacy44.6-updater";
            DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory()
                    .setUserAgent(userAgent)
                    .setConnectTimeoutMs(HTTP_CONNECT_TIMEOUT_MS)
                    .setReadTimeoutMs(HTTP_READ_TIMEOUT_MS)
                    .setAllowCrossProtocolRedirects(true);
            Map<String, String> requestHeaders = requestHeadersForSource(sourceUrl);
            if (!requestHeaders.isEmpty()) {
                dataSourceFactory.setDefaultRequestProperties(requestHeaders);
            }
            HlsMediaSource mediaSource = new HlsMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(mediaItem);
            player.setMediaSource(mediaSource);
        } else {
            player.setMediaItem(mediaItem);
        }
        // After start, the aspect ratio is re-applied and a watchdog chain is started for this
        // generation only.
        player.prepare();
        player.play();
        applyAspectMode();
        schedulePlaybackWatchdog(generation);
    }

    /**
     * Returns a Referer header for one resolve path prefix and for two host families, where a host
     * matches exactly or as any subdomain. The path is checked before the host, so it applies
     * whatever the host is. Everything else gets an empty map and no default request properties.
     */
    private Map<String, String> requestHeadersForSource(String sourceUrl) {
        Uri uri = Uri.parse(sourceUrl);
        String host = uri.getHost();
        String path = uri.getPath();
        if (path != null && path.startsWith("/api/tv/resolve/nmtv/")) {
            return Collections.singletonMap("Referer", "https://www.nmtv.cn/");
        }
        if (host == null) return Collections.emptyMap();
        if (host.equals("livestream-bt.nmtv.cn") || host.endsWith(".livestream-bt.nmtv.cn")) {
            return Collections.singletonMap("Referer", "https://www.nmtv.cn/");
        }
        if (host.equals("media.hndyjyfw.gov.cn") || host.endsWith(".media.hndyjyfw.gov.cn")) {
            return Collections.singletonMap("Referer", "https://www.hndyjyfw.gov.cn/livePlay.html?u=1");
        }
        return Collections.emptyMap();
    }

    private void tryNextSource(String reason) {
        int failedLineNumber = currentSourceIndex + 1;
        // A retryable reason gets one delayed replay of the same source. Otherwise the next entry
        // in sourceAttemptOrder plays at once. When the order runs out, the channel counts as
        // failed.
        if (!currentSourceRetried && isRetryableFailure(reason)) {
            currentSourceRetried = true;
            Toast.makeText(this, "线路 " + failedLineNumber + " 播放异常，正在重试", Toast.LENGTH_SHORT).show();
            long generation = playbackGeneration;
            playerView.postDelayed(() -> {
                // The delayed retry is abandoned if another attempt or channel started during the
                // wait.
                if (generation == playbackGeneration && currentChannel != null) playCurrentSource();
            }, SOURCE_RETRY_DELAY_MS);
            return;
        }
        currentSourceAttempt++;
        if (currentChannel != null && currentSourceAttempt < sourceAttemptOrder.size()) {
            Toast.makeText(this,
                            "线路 " + failedLineNumber + " 播放失败，自动切换到线路 "
                                    + (sourceAttemptOrder.get(currentSourceAttempt) + 1),
                            Toast.LENGTH_SHORT)
                    .show();
            playCurrentSource();
            return;
        }
        handleChannelFailure();
    }

    /**
     * Returns true for a null or empty reason and for any reason containing none of the listed
     * substrings. HTTP status, missing file, parsing, decoding, unsupported format, no_video,
     * buffer_timeout, video_frozen and ended skip straight to the next source. playback_frozen,
     * video_stutter and resolver failures, for example, get one retry.
     */
    private boolean isRetryableFailure(String reason) {
        return reason == null || reason.isEmpty()
                || !(reason.contains("BAD_HTTP_STATUS") || reason.contains("FILE_NOT_FOUND")
                || reason.contains("no_video") || reason.contains("PARSING")
                || reason.contains("DECODING") || reason.contains("UNSUPPORTED")
                || reason.contains("buffer_timeout") || reason.contains("video_frozen")
                || reason.contains("ended"));
    }

    /**
     * Puts the remembered source first, then every other index in ascending order. With 4 sources
     * and index 2 remembered this gives [2, 0, 1, 3]. The attempt pointer and retry state reset
     * for the new channel. With no sources the order is empty and currentSourceIndex is 0.
     */
    private void prepareSourceOrder(Models.Channel channel) {
        sourceAttemptOrder.clear();
        currentSourceAttempt = 0;
        lastPlayedSourceIndex = -1;
        currentSourceRetried = false;
        int preferredSourceIndex = rememberedSourceIndex(channel);
        if (preferredSourceIndex >= 0) sourceAttemptOrder.add(preferredSourceIndex);
        for (int index = 0; index < channel.sources.size(); index++) {
            if (index != preferredSourceIndex) sourceAttemptOrder.add(index);
        }
        currentSourceIndex = sourceAttemptOrder.isEmpty() ? 0 : sourceAttemptOrder.get(0);
    }

    /**
     * Looks first for the stored SourceIdentity key. A key that matches no current source clears
     * both stored entries. Without a key, the numeric source id is tried, and on a match the entry
     * is rewritten through rememberSource so the key is stored next time. A missing, non-positive
     * or stale id yields -1.
     */
    private int rememberedSourceIndex(Models.Channel channel) {
        String sourceKey = PREF_LAST_SOURCE_KEY_PREFIX + channel.id;
        String rememberedKey = preferences.getString(sourceKey, "");
        if (rememberedKey != null && !rememberedKey.isEmpty()) {
            int sourceIndex = SourceIdentity.indexOf(channel.sources, rememberedKey);
            if (sourceIndex >= 0) return sourceIndex;
            // Both entries are removed together so a stale numeric id cannot be used as a fallback
            // once the key has gone.
            preferences.edit()
                    .remove(sourceKey)
                    .remove(PREF_LAST_SOURCE_PREFIX + channel.id)
                    .apply();
            return -1;
        }

        long sourceId = preferences.getLong(PREF_LAST_SOURCE_PREFIX + channel.id, -1L);
        if (sourceId <= 0L) return -1;
        for (int index = 0; index < channel.sourceIds.size(); index++) {
            if (channel.sourceIds.get(index) == sourceId) {
                rememberSource(channel, index);
                return index;
            }
        }
        preferences.edit().remove(PREF_LAST_SOURCE_PREFIX + channel.id).apply();
        return -1;
    }

    /**
     * Returns the one-based line number shown for a list row. It is 0 when the channel has no
     * sources, the live index plus one for the playing channel, and otherwise the remembered index
     * plus one or 1.
     */
    private int displayedSourceNumber(Models.Channel channel) {
        if (channel.sources.isEmpty()) return 0;
        if (currentChannel != null && currentChannel.id == channel.id) {
            return currentSourceIndex + 1;
        }
        // This lookup can also update or clear stored preferences, because rememberedSourceIndex
        // does so.
        int sourceIndex = rememberedSourceIndex(channel);
        return sourceIndex < 0 ? 1 : sourceIndex + 1;
    }

    /**
     * Stores the source's key. The numeric id is stored too only when sourceIds covers that index
     * with a positive id; otherwise any older id is removed so the two entries cannot point at
     * different sources. An out-of-range index or an empty key stores nothing.
     */
    private void rememberSource(Models.Channel channel, int sourceIndex) {
        if (sourceIndex < 0 || sourceIndex >= channel.sources.size()) return;
        String key = SourceIdentity.key(channel.sources.get(sourceIndex));
        if (key.isEmpty()) return;
        SharedPreferences.Editor editor = preferences.edit()
                .putString(PREF_LAST_SOURCE_KEY_PREFIX + channel.id, key);
        if (sourceIndex < channel.sourceIds.size() && channel.sourceIds.get(sourceIndex) > 0L) {
            editor.putLong(PREF_LAST_SOURCE_PREFIX + channel.id, channel.sourceIds.get(sourceIndex));
        } else {
            editor.remove(PREF_LAST_SOURCE_PREFIX + channel.id);
        }
        editor.apply();
    }

    private void switchSource(int direction) {
        if (currentChannel == null || currentChannel.sources.size() < 2) return;
        int nextIndex = (currentSourceIndex + direction + currentChannel.sources.size())
                % currentChannel.sources.size();
        Toast.makeText(this, "正在切换到线路 " + (nextIndex + 1), Toast.LENGTH_SHORT).show();
        selectSource(nextIndex);
    }

    /**
     * A manual choice ends the current session as switched and rebuilds the order with the chosen
     * index first and the others ascending. The choice is remembered at once rather than after
     * NORMAL_CONFIRMATION_MS. The channel is also taken out of failedChannels.
     */
    private void selectSource(int sourceIndex) {
        if (currentChannel == null
                || sourceIndex < 0 || sourceIndex >= currentChannel.sources.size()) return;
        finishCurrentSession("switched", "manual_source_switch");
        sourceAttemptOrder.clear();
        sourceAttemptOrder.add(sourceIndex);
        for (int index = 0; index < currentChannel.sources.size(); index++) {
            if (index != sourceIndex) sourceAttemptOrder.add(index);
        }
        currentSourceAttempt = 0;
        rememberSource(currentChannel, sourceIndex);
        failedChannels.remove(currentChannel.id);
        playCurrentSource();
    }

    /**
     * Marks the current channel failed. Unless every channel has now failed, it searches forward
     * from it with wraparound for the first channel not yet failed and switches there after 600
     * ms, provided the user has not changed channel meanwhile.
     */
    private void handleChannelFailure() {
        if (currentChannel == null || allChannels.isEmpty()) return;
        hidePlaybackLoading();
        long failedChannelId = currentChannel.id;
        failedChannels.add(failedChannelId);
        // Once every channel has failed, playback stays stopped on the last one with the cover
        // hidden, and no further switch is scheduled.
        if (failedChannels.size() >= allChannels.size()) return;
        // A channel missing from the list starts the search from index 0. For example, with 5
        // channels, failing at index 3 with index 4 already failed, offset 1 skips index 4 and
        // offset 2 picks index 0.
        int failedIndex = Math.max(0, indexOfChannel(failedChannelId));
        Models.Channel nextChannel = null;
        for (int offset = 1; offset <= allChannels.size(); offset++) {
            Models.Channel candidate = allChannels.get((failedIndex + offset) % allChannels.size());
            if (!failedChannels.contains(candidate.id)) {
                nextChannel = candidate;
                break;
            }
        }
        if (nextChannel == null) return;
        Toast.makeText(this, "播放失败，已上报，自动切换到" + nextChannel.name, Toast.LENGTH_LONG).show();
        Models.Channel targetChannel = nextChannel;
        playerView.postDelayed(() -> {
            if (currentChannel != null && currentChannel.id == failedChannelId) {
                playChannel(targetChannel);
            }
        }, 600);
    }

    /**
     * Bumping the generation invalidates the pending watchdog, reveal, confirmation and retry
     * tasks of the previous attempt, and the new session id keeps its reports separate. Frame and
     * progress clocks start at now, so every timeout counts from the start of this attempt.
     */
    private void resetPlaybackObservation() {
        playbackGeneration++;
        bufferingStartedAt = 0L;
        currentSourceReady = false;
        lastReportedStatus = "";
        lastObservedPlaybackPosition = -1L;
        sourceStartedAt = SystemClock.elapsedRealtime();
        lastPlaybackProgressAt = sourceStartedAt;
        playbackSessionId = UUID.randomUUID().toString();
        currentBufferEvents = 0;
        currentFailureEvents = 0;
        totalBufferingMs = 0L;
        firstFrameRenderedAt = 0L;
        lastVideoFrameAt = sourceStartedAt;
        videoFrameTicksSeen = false;
        renderedVideoFrames = 0;
        playbackRevealScheduledGeneration = -1L;
        droppedFramesSinceFirstFrame = 0;
        stutterReported = false;
    }

    /**
     * Self-rescheduling check every 3 s. It ends when the generation changes or a check has
     * already switched source. The checks run in order: buffering stall, position progress, frame
     * ticks, too few frames after the first, missing video, stutter. A failure reports and calls
     * tryNextSource, then returns; the new attempt starts its own watchdog.
     */
    private void schedulePlaybackWatchdog(long generation) {
        mainHandler.postDelayed(() -> {
            if (generation != playbackGeneration || currentChannel == null) return;
            long now = SystemClock.elapsedRealtime();
            if (player.getPlaybackState() == Player.STATE_BUFFERING) {
                // Covers buffering the watchdog sees before handleBufferingStarted has recorded a
                // start time.
                if (bufferingStartedAt == 0L) bufferingStartedAt = now;
                long stallMs = now - bufferingStartedAt;
                // Stalls of 3 s or more report stalled. Because repeats of the same status are
                // dropped, only the first of consecutive stall reports is sent.
                if (stallMs >= 3_000L) {
                    reportCurrentSource("stalled", stallMs, "");
                }
                // The first load may buffer up to 15 s; a rebuffer after READY fails at 10 s.
                // Because checks run every 3 s, the actual switch happens on the first check at or
                // past the limit.
                long maximumStallMs = currentSourceReady ? 10_000L : 15_000L;
                if (stallMs >= maximumStallMs) {
                    reportCurrentSource("failed", stallMs, "buffer_timeout");
                    tryNextSource("buffer_timeout");
                    return;
                }
            }
            long position = player.getCurrentPosition();
            // Progress means the position moved by at least 500 ms since the last recorded one.
            // For example, 20,000 then 20,300 is not progress, while 20,600 is.
            if (player.isPlaying() && (lastObservedPlaybackPosition < 0
                    || Math.abs(position - lastObservedPlaybackPosition) >= 500)) {
                lastObservedPlaybackPosition = position;
                lastPlaybackProgressAt = now;
            } else if (isActivelyPlaying()
                    && currentSourceReady
                    && player.getPlaybackState() == Player.STATE_READY
                    && now - lastPlaybackProgressAt >= PLAYBACK_FROZEN_TIMEOUT_MS) {
                reportCurrentSource("failed", now - lastPlaybackProgressAt, "playback_frozen");
                tryNextSource("playback_frozen");
                return;
            }
            if (videoFrameTicksSeen
                    && isActivelyPlaying()
                    && currentSourceReady
                    && player.getPlaybackState() != Player.STATE_BUFFERING
                    && now - lastVideoFrameAt >= VIDEO_FROZEN_TIMEOUT_MS) {
                reportCurrentSource("failed", now - lastVideoFrameAt, "video_frozen");
                tryNextSource("video_frozen");
                return;
            }
            // Catches a stream that rendered a first frame but fewer than 3 counted frames within
            // 8 s of it while READY and requested to play.
            if (firstFrameRenderedAt != 0L
                    && renderedVideoFrames < PLAYBACK_REVEAL_MIN_FRAMES
                    && isActivelyPlaying()
                    && currentSourceReady
                    && player.getPlaybackState() == Player.STATE_READY
                    && now - firstFrameRenderedAt >= VIDEO_FROZEN_TIMEOUT_MS) {
                reportCurrentSource("failed", now - firstFrameRenderedAt, "video_frozen");
                tryNextSource("video_frozen");
                return;
            }
            // Both evaluators return false only after they have switched source, which ends this
            // chain.
            if (!evaluateMissingVideo(now)) {
                return;
            }
            if (!evaluateVideoStutter(now)) {
                return;
            }
            schedulePlaybackWatchdog(generation);
        }, 3_000);
    }

    /**
     * Unlike isPlaying, this stays true while buffering, because it checks only the play request
     * and suppression.
     */
    private boolean isActivelyPlaying() {
        return player.getPlayWhenReady()
                && player.getPlaybackSuppressionReason() == Player.PLAYBACK_SUPPRESSION_REASON_NONE;
    }

    /**
     * Returns false only after switching source: the player is playing, 10 s have passed since the
     * source started, a video track is selected, and no frame has been rendered. Streams with no
     * selected video track never trip it.
     */
    private boolean evaluateMissingVideo(long now) {
        if (firstFrameRenderedAt != 0L) return true;
        if (!player.isPlaying() || now - sourceStartedAt < NO_VIDEO_TIMEOUT_MS
                || !hasSelectedVideoTrack()) return true;
        reportCurrentSource("failed", now - sourceStartedAt, "no_video");
        tryNextSource("no_video");
        return false;
    }

    private boolean hasSelectedVideoTrack() {
        return hasSelectedTrack(C.TRACK_TYPE_VIDEO);
    }

    /**
     * True when any track group of the given type has a selected track. Reports use it for both
     * video and audio.
     */
    private boolean hasSelectedTrack(int trackType) {
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            if (group.getType() == trackType && group.isSelected()) return true;
        }
        return false;
    }

    /**
     * Matches the event window's media id against playback- plus the current generation. An empty
     * timeline or an out-of-range window index counts as stale.
     */
    private boolean isCurrentPlaybackEvent(AnalyticsListener.EventTime eventTime) {
        if (eventTime.timeline.isEmpty()
                || eventTime.windowIndex < 0
                || eventTime.windowIndex >= eventTime.timeline.getWindowCount()) {
            return false;
        }
        Timeline.Window window = new Timeline.Window();
        eventTime.timeline.getWindow(eventTime.windowIndex, window);
        return ("playback-" + playbackGeneration).equals(window.mediaItem.mediaId);
    }

    /**
     * Queues at most one check per generation. The check drops the cover once the frame-count, age
     * and freshness limits are all met, and otherwise re-queues itself every 200 ms. It stops
     * without re-queuing when the cover is already gone, no frame has rendered, or the player is
     * not READY and playing; later READY, first-frame or frame events queue it again.
     */
    private void schedulePlaybackReveal(long generation) {
        if (!playbackTransitionCovered
                || generation != playbackGeneration
                || playbackRevealScheduledGeneration == generation) {
            return;
        }
        playbackRevealScheduledGeneration = generation;
        mainHandler.postDelayed(() -> {
            if (generation != playbackGeneration) return;
            // Cleared before the conditions are tested, so both the re-queue below and later
            // events can schedule the next check.
            playbackRevealScheduledGeneration = -1L;
            if (!playbackTransitionCovered
                    || firstFrameRenderedAt == 0L
                    || player.getPlaybackState() != Player.STATE_READY
                    || !player.isPlaying()) {
                return;
            }
            long now = SystemClock.elapsedRealtime();
            boolean hasEnoughFrames =
                    renderedVideoFrames >= PLAYBACK_REVEAL_MIN_FRAMES;
            boolean hasReachedPlaybackAge =
                    now - firstFrameRenderedAt >= PLAYBACK_REVEAL_MIN_AGE_MS;
            boolean hasFreshFrame =
                    now - lastVideoFrameAt <= PLAYBACK_REVEAL_MAX_FRAME_AGE_MS;
            if (hasEnoughFrames && hasReachedPlaybackAge && hasFreshFrame) {
                revealPlaybackLoading(generation);
            } else {
                schedulePlaybackReveal(generation);
            }
        }, PLAYBACK_REVEAL_CHECK_MS);
    }

    /**
     * Per-frame callback bound to one generation. It updates frame timestamps directly. Only while
     * the cover is up, and after onRenderedFirstFrame has run, does it post to the main thread to
     * count a frame and request a reveal.
     */
    private void installVideoFrameMetadataListener(long generation) {
        clearVideoFrameMetadataListener();
        videoFrameMetadataListener = (presentationTimeUs, releaseTimeNs, format, mediaFormat) -> {
            if (generation != playbackGeneration) return;
            videoFrameTicksSeen = true;
            lastVideoFrameAt = SystemClock.elapsedRealtime();
            // Once the cover is gone, frames no longer post work to the main thread.
            if (!playbackTransitionCovered) return;
            mainHandler.post(() -> {
                if (!playbackTransitionCovered
                        || generation != playbackGeneration
                        || firstFrameRenderedAt == 0L) {
                    return;
                }
                renderedVideoFrames++;
                videoFrameTicksSeen = true;
                lastVideoFrameAt = SystemClock.elapsedRealtime();
                schedulePlaybackReveal(generation);
            });
        };
        player.setVideoFrameMetadataListener(videoFrameMetadataListener);
    }

    /**
     * Detaches only the listener this activity installed, then forgets it so a second call does
     * nothing.
     */
    private void clearVideoFrameMetadataListener() {
        if (videoFrameMetadataListener != null && player != null) {
            player.clearVideoFrameMetadataListener(videoFrameMetadataListener);
            videoFrameMetadataListener = null;
        }
    }

    /**
     * The drop rate is dropped frames since the first frame divided by frames expected at 25 fps.
     * At 20 s, 500 frames are expected: 300 dropped is 60% and fails as video_stutter, while 180
     * dropped is 36% and is reported once as stalled. Returns false only after switching source.
     */
    private boolean evaluateVideoStutter(long now) {
        if (firstFrameRenderedAt == 0L || !player.isPlaying()) return true;
        long elapsedMs = now - firstFrameRenderedAt;
        if (elapsedMs < STUTTER_WINDOW_MS) return true;
        long expectedFrames = (elapsedMs * STUTTER_ASSUMED_FPS) / 1_000;
        if (expectedFrames <= 0) return true;
        // Integer division truncates, so a rate of 34.9% counts as 34 and stays below the report
        // threshold.
        int dropPercent = (int) ((droppedFramesSinceFirstFrame * 100) / expectedFrames);
        if (dropPercent >= STUTTER_SWITCH_PERCENT) {
            reportCurrentSource("failed", elapsedMs, "video_stutter");
            tryNextSource("video_stutter");
            return false;
        }
        if (dropPercent >= STUTTER_REPORT_PERCENT && !stutterReported) {
            stutterReported = true;
            reportCurrentSource("stalled", elapsedMs, "video_stutter");
        }
        return true;
    }

    /**
     * The cover appears on every buffering transition. Only one buffer event is counted per
     * stretch, because bufferingStartedAt stays set until READY clears it.
     */
    private void handleBufferingStarted() {
        showPlaybackLoading();
        if (bufferingStartedAt != 0L) return;
        bufferingStartedAt = SystemClock.elapsedRealtime();
        currentBufferEvents++;
    }

    /**
     * Closes a buffering stretch by adding its length to totalBufferingMs. A rebuffer of 3 s or
     * more after the first READY is reported as stalled. After 30 s the source is confirmed if it
     * is still READY, playing and has shown a frame; only then is it remembered and reported
     * normal.
     */
    private void handlePlaybackReady() {
        long bufferingMs = currentBufferingDuration();
        if (currentSourceReady && bufferingMs >= 3_000L) {
            reportCurrentSource("stalled", bufferingMs, "");
        }
        totalBufferingMs += bufferingMs;
        bufferingStartedAt = 0L;
        currentSourceReady = true;
        long generation = playbackGeneration;
        schedulePlaybackReveal(generation);
        mainHandler.postDelayed(() -> {
            if (generation == playbackGeneration
                    && player.getPlaybackState() == Player.STATE_READY
                    && player.isPlaying()
                    && firstFrameRenderedAt != 0L) {
                if (currentChannel != null) rememberSource(currentChannel, currentSourceIndex);
                reportCurrentSource("normal", 0, "");
            }
        }, NORMAL_CONFIRMATION_MS);
    }

    private long currentBufferingDuration() {
        return bufferingStartedAt == 0L
                ? 0L : SystemClock.elapsedRealtime() - bufferingStartedAt;
    }

    /**
     * Sets playbackTransitionCovered and shows the backdrop, spinner and channel/line text at full
     * opacity. Any running fade is cancelled so a pending reveal cannot hide the new cover. The
     * backdrop is opaque on television and translucent otherwise.
     */
    private void showPlaybackLoading() {
        if (currentChannel == null || playbackLoadingText == null) return;
        playbackTransitionCovered = true;
        if (playbackLoadingBackdrop != null) {
            playbackLoadingBackdrop.animate().cancel();
            playbackLoadingBackdrop.setAlpha(1.0f);
            playbackLoadingBackdrop.setBackgroundColor(Color.parseColor(television ? "#FF000000" : "#CC000000"));
            playbackLoadingBackdrop.setVisibility(View.VISIBLE);
        }
        if (playbackLoadingSpinner != null) {
            playbackLoadingSpinner.animate().cancel();
            playbackLoadingSpinner.setAlpha(1.0f);
            playbackLoadingSpinner.setVisibility(View.VISIBLE);
        }
        playbackLoadingText.animate().cancel();
        playbackLoadingText.setAlpha(1.0f);
        playbackLoadingText.setText(currentChannel.name + "\n线路 " + (currentSourceIndex + 1));
        playbackLoadingText.setVisibility(View.VISIBLE);
    }

    /**
     * Fades the cover out once per generation. The end actions hide each view only if no newer
     * attempt has covered the screen during the fade, and restore full alpha for the next show.
     */
    private void revealPlaybackLoading(long generation) {
        if (generation != playbackGeneration || !playbackTransitionCovered) return;
        playbackTransitionCovered = false;
        if (playbackLoadingBackdrop != null) {
            playbackLoadingBackdrop.animate().cancel();
            playbackLoadingBackdrop.animate()
                    .alpha(0.0f)
                    .setDuration(PLAYBACK_REVEAL_FADE_MS)
                    .withEndAction(() -> {
                        if (generation == playbackGeneration && !playbackTransitionCovered) {
                            playbackLoadingBackdrop.setVisibility(View.GONE);
                            playbackLoadingBackdrop.setAlpha(1.0f);
                        }
                    })
                    .start();
        }
        if (playbackLoadingSpinner != null) {
            playbackLoadingSpinner.animate().cancel();
            playbackLoadingSpinner.animate()
                    .alpha(0.0f)
                    .setDuration(PLAYBACK_REVEAL_FADE_MS)
                    .withEndAction(() -> {
                        if (generation == playbackGeneration && !playbackTransitionCovered) {
                            playbackLoadingSpinner.setVisibility(View.GONE);
                            playbackLoadingSpinner.setAlpha(1.0f);
                        }
                    })
                    .start();
        }
        if (playbackLoadingText != null) {
            playbackLoadingText.animate().cancel();
            playbackLoadingText.animate()
                    .alpha(0.0f)
                    .setDuration(PLAYBACK_REVEAL_FADE_MS)
                    .withEndAction(() -> {
                        if (generation == playbackGeneration && !playbackTransitionCovered) {
                            playbackLoadingText.setVisibility(View.GONE);
                            playbackLoadingText.setAlpha(1.0f);
                        }
                    })
                    .start();
        }
    }

    /**
     * Removes the cover at once without fading. It is used when a channel has failed and nothing
     * will reveal it.
     */
    private void hidePlaybackLoading() {
        playbackTransitionCovered = false;
        if (playbackLoadingBackdrop != null) {
            playbackLoadingBackdrop.animate().cancel();
            playbackLoadingBackdrop.setVisibility(View.GONE);
            playbackLoadingBackdrop.setAlpha(1.0f);
        }
        if (playbackLoadingSpinner != null) {
            playbackLoadingSpinner.animate().cancel();
            playbackLoadingSpinner.setVisibility(View.GONE);
            playbackLoadingSpinner.setAlpha(1.0f);
        }
        if (playbackLoadingText != null) {
            playbackLoadingText.animate().cancel();
            playbackLoadingText.setVisibility(View.GONE);
            playbackLoadingText.setAlpha(1.0f);
        }
    }

    /**
     * Sends one playback event for the current attempt on the executor; send errors are ignored.
     * Nothing is sent without a channel, with an index beyond sourceIds, without a session, for a
     * repeat of the last status, or for a non-positive source id.
     */
    private void reportCurrentSource(String status, long bufferingMs, String errorCode) {
        if (currentChannel == null || currentSourceIndex < 0
                || currentSourceIndex >= currentChannel.sourceIds.size()
                || playbackSessionId.isEmpty()
                || status.equals(lastReportedStatus)) return;
        long sourceId = currentChannel.sourceIds.get(currentSourceIndex);
        if (sourceId <= 0) return;
        // Recorded before the event is built, so a second call with the same status is dropped
        // while this one is queued.
        lastReportedStatus = status;
        if ("failed".equals(status)) currentFailureEvents++;
        String token = preferences.getString(PREF_TOKEN, "");
        long now = SystemClock.elapsedRealtime();
        long liveBufferingMs = currentBufferingDuration();
        // Buffering is the larger of accumulated plus live buffering and the caller's figure;
        // played time is elapsed time minus that. For example, 40 s since start, 5 s buffered and
        // 3 s passed in gives bufferingMs 5000 and playedMs 35000.
        long effectiveBufferingMs = Math.max(totalBufferingMs + liveBufferingMs, bufferingMs);
        long playedMs = Math.max(0L, Math.max(0L, now - sourceStartedAt) - effectiveBufferingMs);
        // Reported as -1 while no frame has rendered, otherwise as the time from source start to
        // first frame.
        long firstFrameMs = firstFrameRenderedAt == 0L
                ? -1L : Math.max(0L, firstFrameRenderedAt - sourceStartedAt);
        JSONObject event = new JSONObject();
        try {
            event.put("eventId", UUID.randomUUID().toString());
            event.put("sessionId", playbackSessionId);
            event.put("deviceId", deviceId());
            event.put("channelId", currentChannel.id);
            event.put("sourceId", sourceId);
            event.put("status", status);
            event.put("playedMs", playedMs);
            event.put("bufferingMs", effectiveBufferingMs);
            event.put("bufferEvents", currentBufferEvents);
            event.put("failureEvents", currentFailureEvents);
            event.put("firstFrameMs", firstFrameMs);
            event.put("errorCode", errorCode == null ? "" : errorCode);
            event.put("hasVideo", hasSelectedTrack(C.TRACK_TYPE_VIDEO));
            event.put("hasAudio", hasSelectedTrack(C.TRACK_TYPE_AUDIO));
            event.put("deviceType", television ? "tv" : "phone");
            event.put("manufacturer", Build.MANUFACTURER == null ? "" : Build.MANUFACTURER);
            event.put("model", Build.MODEL == null ? "" : Build.MODEL);
            event.put("osVersion", Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE);
            event.put("sdkInt", Build.VERSION.SDK_INT);
            event.put("networkType", currentNetworkType());
        } catch (JSONException ignored) {
            return;
        }
        executor.execute(() -> {
            try {
                api.reportPlayback(event, token);
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Sends a closing report unless no session exists or it already ended as failed, switched or
     * stopped. A session last reported as starting, stalled or normal gets the final status.
     */
    private void finishCurrentSession(String status, String errorCode) {
        if (playbackSessionId.isEmpty() || "failed".equals(lastReportedStatus)
                || "switched".equals(lastReportedStatus)
                || "stopped".equals(lastReportedStatus)) return;
        reportCurrentSource(status, currentBufferingDuration(), errorCode);
    }

    /**
     * Returns a short label from a fixed set. API 23 and up reads the active network's
     * capabilities; older systems use the connected NetworkInfo type.
     */
    private String currentNetworkType() {
        ConnectivityManager manager =
                (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (manager == null) return "other";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Api23Network.networkType(manager);
        }
        @SuppressWarnings("deprecation")
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) return "offline";
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "wifi";
            case ConnectivityManager.TYPE_MOBILE:
                return "cellular";
            case ConnectivityManager.TYPE_ETHERNET:
                return "ethernet";
            case ConnectivityManager.TYPE_VPN:
                return "vpn";
            default:
                return "other";
        }
    }

    /**
     * Cycles AUTO, 16:9, fill, 4:3 and back to AUTO; any unknown value also goes to AUTO. The
     * choice is saved before it is applied.
     */
    private void cycleAspectMode() {
        switch (aspectMode) {
            case ASPECT_AUTO:
                aspectMode = ASPECT_UNIFY_16_9;
                break;
            case ASPECT_UNIFY_16_9:
                aspectMode = ASPECT_FILL;
                break;
            case ASPECT_FILL:
                aspectMode = ASPECT_FORCE_4_3;
                break;
            default:
                aspectMode = ASPECT_AUTO;
                break;
        }
        preferences.edit().putInt(PREF_ASPECT_MODE, aspectMode).apply();
        applyAspectMode();
        Toast.makeText(this, "画面比例：" + aspectLabel(), Toast.LENGTH_SHORT).show();
    }

    private String aspectLabel() {
        switch (aspectMode) {
            case ASPECT_UNIFY_16_9:
                return "统一 16:9";
            case ASPECT_FILL:
                return "铺满屏幕";
            case ASPECT_FORCE_4_3:
                return "强制 4:3";
            default:
                return "自适应";
        }
    }

    /**
     * A ratio of 0 leaves the content frame without a forced ratio. The 16:9 and 4:3 modes force
     * the frame's ratio and fit it inside the view, while fill uses RESIZE_MODE_FILL. The settings
     * label is refreshed each time.
     */
    private void applyAspectMode() {
        switch (aspectMode) {
            case ASPECT_UNIFY_16_9:
                setContentAspectRatio(16f / 9f);
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                break;
            case ASPECT_FILL:
                setContentAspectRatio(0f);
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
                break;
            case ASPECT_FORCE_4_3:
                setContentAspectRatio(4f / 3f);
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                break;
            default:
                setContentAspectRatio(0f);
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                break;
        }
        resizeModeSetting.setText("画面比例：" + aspectLabel());
    }

    private void setContentAspectRatio(float aspectRatio) {
        if (contentFrame != null) contentFrame.setAspectRatio(aspectRatio);
    }

    // Depth-first search for the player's internal content frame.
    private static AspectRatioFrameLayout findAspectRatioFrame(View view) {
        // Returns the first match in child order, or null when the tree holds none.
        if (view instanceof AspectRatioFrameLayout) {
            return (AspectRatioFrameLayout) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                AspectRatioFrameLayout frame = findAspectRatioFrame(group.getChildAt(index));
                if (frame != null) return frame;
            }
        }
        return null;
    }

    /**
     * Flips and saves the setting. dispatchKeyEvent reads it on every up/down press, so the change
     * takes effect without a restart.
     */
    private void toggleReverseChannelKeys() {
        reverseTvChannelKeys = !reverseTvChannelKeys;
        preferences.edit().putBoolean(PREF_REVERSE_TV_CHANNEL_KEYS, reverseTvChannelKeys).apply();
        updateReverseChannelKeysLabel();
        Toast.makeText(this,
                        reverseTvChannelKeys ? "已反转上下键：按上切换到下一个频道" : "已恢复默认上下键方向",
                        Toast.LENGTH_SHORT)
                .show();
    }

    private void updateReverseChannelKeysLabel() {
        reverseChannelKeysSetting.setText(
                "反转上下键：" + (reverseTvChannelKeys ? "开" : "关"));
    }

    /**
     * The dialog cannot be dismissed without a choice: retry runs startApp again and exit finishes
     * the activity. An empty message falls back to a network hint.
     */
    private void showStartupError(String message) {
        loadingText.setText("连接失败");
        new AlertDialog.Builder(this)
                .setTitle("暂时无法连接")
                .setMessage(message == null || message.isEmpty() ? "请检查网络后重试" : message)
                .setCancelable(false)
                .setNegativeButton("退出", (dialog, which) -> finish())
                .setPositiveButton("重试", (dialog, which) -> startApp())
                .show();
    }

    /**
     * Builds a phone or email verification-code login; only one dialog can be open at a time. In
     * required mode it cannot be cancelled. State shared by the listeners lives in one-element
     * arrays, because lambdas can only capture effectively final locals: the mode, a draft per
     * mode, and a generation that stops countdowns.
     */
    private void showAuthDialog(boolean required) {
        if (authDialog != null && authDialog.isShowing()) return;
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_auth, null);
        EditText accountInput = view.findViewById(R.id.auth_account);
        EditText codeInput = view.findViewById(R.id.verification_code);
        TextView title = view.findViewById(R.id.auth_title);
        TextView hint = view.findViewById(R.id.auth_hint);
        TextView error = view.findViewById(R.id.auth_error);
        Button phoneTab = view.findViewById(R.id.phone_login_tab);
        Button emailTab = view.findViewById(R.id.email_login_tab);
        Button sendCodeButton = view.findViewById(R.id.send_code_button);
        Button loginButton = view.findViewById(R.id.auth_submit_button);

        final boolean[] emailMode = {false};
        final String[] phoneDraft = {""};
        final String[] emailDraft = {""};
        // Incremented on each tab switch and each countdown start. A countdown whose captured
        // value no longer matches stops at its next tick.
        final int[] pendingCodeGeneration = {0};

        title.setText(required ? "登录 TVeasy" : "切换登录账号");
        hint.setText(required ? "验证码验证后自动注册或登录" : "选择手机或邮箱验证码登录");

        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.setCancelable(!required);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Width is the smaller of 448 dp and the screen width minus 24 dp. A 360 dp wide
            // screen gets 336 dp.
            window.setLayout(Math.min(dp(448),
                    getResources().getDisplayMetrics().widthPixels - dp(24)),
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }

        // Switching tabs saves the current text as that mode's draft and restores the other mode's
        // draft. It also clears the code, resets the send button and cancels any running
        // countdown. Clicking the active tab does nothing.
        View.OnClickListener switchTab = tab -> {
            boolean nextEmailMode = tab.getId() == R.id.email_login_tab;
            if (nextEmailMode == emailMode[0]) return;
            if (emailMode[0]) {
                emailDraft[0] = accountInput.getText().toString();
            } else {
                phoneDraft[0] = accountInput.getText().toString();
            }
            emailMode[0] = nextEmailMode;
            pendingCodeGeneration[0] += 1;
            sendCodeButton.setText("获取验证码");
            sendCodeButton.setEnabled(true);
            codeInput.setText("");
            error.setVisibility(View.GONE);
            updateAuthMode(emailMode[0], accountInput, phoneTab, emailTab, hint,
                    emailMode[0] ? emailDraft[0] : phoneDraft[0]);
        };
        phoneTab.setOnClickListener(switchTab);
        emailTab.setOnClickListener(switchTab);

        // On television, left and right pick the phone or email tab, and up and down move through
        // a fixed focus order that stops at both ends.
        if (television) {
            View[] focusOrder = {accountInput, sendCodeButton, codeInput, loginButton};
            dialog.setOnKeyListener((ignored, keyCode, event) -> {
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    phoneTab.performClick();
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    emailTab.performClick();
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP
                        || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    int currentIndex = -1;
                    for (int index = 0; index < focusOrder.length; index++) {
                        if (focusOrder[index].hasFocus()) {
                            currentIndex = index;
                            break;
                        }
                    }
                    int direction = keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1;
                    // With nothing in the order focused, the first field takes focus. From the
                    // login button (index 3), down stays at 3.
                    int nextIndex = currentIndex < 0
                            ? 0
                            : Math.max(0, Math.min(focusOrder.length - 1, currentIndex + direction));
                    focusOrder[nextIndex].requestFocus();
                    return true;
                }
                return false;
            });
        }

        // Validates the account, disables the button and sends the request on the executor.
        // Results are ignored if the dialog closed meanwhile. On success the countdown keeps the
        // button disabled; on failure it is enabled again.
        sendCodeButton.setOnClickListener(ignored -> {
            boolean useEmail = emailMode[0];
            String account = normalizedLoginAccount(accountInput, useEmail);
            if (!validLoginAccount(account, useEmail)) {
                showAuthError(error, useEmail ? "请输入有效的邮箱地址" : "请输入有效的中国大陆手机号");
                return;
            }
            sendCodeButton.setEnabled(false);
            showAuthMessage(error, "正在发送验证码…", false);
            executor.execute(() -> {
                try {
                    ApiClient.ApiResponse response = useEmail
                            ? api.sendEmailCode(account, deviceId())
                            : api.sendSmsCode(account, deviceId());
                    runOnUiThread(() -> {
                        if (!dialog.isShowing()) return;
                        if (response.isSuccessful()) {
                            showAuthMessage(error,
                                    useEmail ? "验证码已发送，请检查邮箱和垃圾邮件"
                                            : "验证码已发送，请检查手机短信",
                                    true);
                            startVerificationCountdown(sendCodeButton, dialog,
                                    pendingCodeGeneration);
                            codeInput.requestFocus();
                        } else {
                            showAuthError(error, response.errorMessage());
                            sendCodeButton.setEnabled(true);
                        }
                    });
                } catch (Exception failure) {
                    runOnUiThread(() -> {
                        if (!dialog.isShowing()) return;
                        showAuthError(error, failure.getMessage());
                        sendCodeButton.setEnabled(true);
                    });
                }
            });
        });

        // Requires a valid account and a 6-digit code. Both buttons stay disabled during the
        // request. On success the token is stored, the dialog closes, and startApp reloads with
        // the new token.
        loginButton.setOnClickListener(ignored -> {
            boolean useEmail = emailMode[0];
            String account = normalizedLoginAccount(accountInput, useEmail);
            String code = codeInput.getText().toString().trim();
            if (!validLoginAccount(account, useEmail)) {
                showAuthError(error, useEmail ? "请输入有效的邮箱地址" : "请输入有效的中国大陆手机号");
                return;
            }
            if (!code.matches("\\d{6}")) {
                showAuthError(error, "请输入 6 位验证码");
                return;
            }
            sendCodeButton.setEnabled(false);
            loginButton.setEnabled(false);
            showAuthMessage(error, "正在验证并登录…", false);
            executor.execute(() -> {
                try {
                    ApiClient.ApiResponse response = useEmail
                            ? api.emailAuth(account, code, deviceId())
                            : api.smsAuth(account, code, deviceId());
                    runOnUiThread(() -> {
                        if (!dialog.isShowing()) return;
                        if (response.isSuccessful()) {
                            // Stored as returned. A response without a token stores an empty
                            // string, and the next start will treat the device as signed out.
                            preferences.edit()
                                    .putString(PREF_TOKEN, response.body.optString("token"))
                                    .apply();
                            dialog.dismiss();
                            authDialog = null;
                            startApp();
                        } else {
                            showAuthError(error, response.errorMessage());
                            sendCodeButton.setEnabled(true);
                            loginButton.setEnabled(true);
                        }
                    });
                } catch (Exception failure) {
                    runOnUiThread(() -> {
                        if (!dialog.isShowing()) return;
                        showAuthError(error, failure.getMessage());
                        sendCodeButton.setEnabled(true);
                        loginButton.setEnabled(true);
                    });
                }
            });
        });
        // Clears the reference whichever way the dialog closes, so showAuthDialog can open a new
        // one.
        dialog.setOnDismissListener(ignored -> authDialog = null);

        authDialog = dialog;
        dialog.show();
        if (window != null) {
            window.setLayout(Math.min(dp(448),
                    getResources().getDisplayMetrics().widthPixels - dp(24)),
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }
        accountInput.requestFocus();
    }

    /**
     * Restyles the tabs and reconfigures the account field: email input up to 254 characters, or
     * phone input up to 11 characters. The draft is then restored with the cursor at its end.
     */
    private void updateAuthMode(boolean emailMode, EditText accountInput, Button phoneTab,
                                Button emailTab, TextView hint, String draft) {
        phoneTab.setBackgroundResource(emailMode ? R.drawable.group_normal : R.drawable.group_selected);
        emailTab.setBackgroundResource(emailMode ? R.drawable.group_selected : R.drawable.group_normal);
        phoneTab.setTextColor(ContextCompat.getColor(this,
                emailMode ? R.color.text_secondary : R.color.text_primary));
        emailTab.setTextColor(ContextCompat.getColor(this,
                emailMode ? R.color.text_primary : R.color.text_secondary));
        accountInput.setInputType(emailMode
                ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                : InputType.TYPE_CLASS_PHONE);
        accountInput.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(emailMode ? 254 : 11)
        });
        accountInput.setHint(emailMode ? "邮箱地址" : "手机号");
        accountInput.setText(draft);
        accountInput.setSelection(accountInput.length());
        hint.setText(emailMode
                ? "邮箱验证码验证后自动注册或登录"
                : "短信验证码验证后自动注册或登录");
        accountInput.requestFocus();
    }

    /**
     * Email addresses are lowercased. Phone input keeps only digits, so "139 1234 5678" becomes
     * "13912345678".
     */
    private String normalizedLoginAccount(EditText input, boolean emailMode) {
        String value = input.getText().toString().trim();
        return emailMode ? value.toLowerCase() : value.replaceAll("\\D", "");
    }

    /**
     * A phone number must be 11 digits: a 1, then a digit from 3 to 9, then nine more. Email uses
     * the platform's address pattern.
     */
    private boolean validLoginAccount(String account, boolean emailMode) {
        return emailMode
                ? Patterns.EMAIL_ADDRESS.matcher(account).matches()
                : account.matches("1[3-9]\\d{9}");
    }

    private void showAuthError(TextView errorText, String message) {
        showAuthMessage(errorText, message == null || message.isEmpty()
                ? "操作失败，请重试" : message, false);
    }

    private void showAuthMessage(TextView messageText, String message, boolean success) {
        messageText.setVisibility(View.VISIBLE);
        messageText.setText(message);
        messageText.setTextColor(Color.parseColor(success ? "#FF70EDBD" : "#FFFF8888"));
    }

    /**
     * Counts down 60 s on mainHandler and updates the label every second, then re-enables the
     * button at 0. A tab switch, a newer countdown or closing the dialog stops it at its next
     * tick.
     */
    private void startVerificationCountdown(Button button, Dialog dialog,
                                            int[] pendingCodeGeneration) {
        int generation = ++pendingCodeGeneration[0];
        final int[] remainingSeconds = {60};
        Runnable countdown = new Runnable() {
            @Override
            public void run() {
                if (!dialog.isShowing() || generation != pendingCodeGeneration[0]) return;
                remainingSeconds[0] -= 1;
                if (remainingSeconds[0] <= 0) {
                    button.setText("重新获取");
                    button.setEnabled(true);
                    return;
                }
                button.setText(remainingSeconds[0] + " 秒");
                mainHandler.postDelayed(this, 1_000);
            }
        };
        button.setText("60 秒");
        mainHandler.postDelayed(countdown, 1_000);
    }

    /**
     * Prefers the ANDROID_ID with an android- prefix. Without one, it uses a random UUID generated
     * once and stored, prefixed install-, so the value stays stable for this install.
     */
    private String deviceId() {
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId != null && !androidId.isEmpty()) {
            return "android-" + androidId;
        }
        String fallback = preferences.getString(PREF_FALLBACK_DEVICE, "");
        if (fallback.isEmpty()) {
            fallback = UUID.randomUUID().toString();
            preferences.edit().putString(PREF_FALLBACK_DEVICE, fallback).apply();
        }
        return "install-" + fallback;
    }

    /**
     * Converts dp to pixels and rounds. 55 dp at density 2.0 is 110 px.
     */
    private int dp(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Hides the status and navigation bars. API 30 and up uses the insets controller; older
     * versions use immersive-sticky flags. Re-applied in onResume.
     */
    private void hideSystemUi() {
        Window window = getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Api30SystemUi.hide(window);
        } else {
            @SuppressWarnings("deprecation")
            View decorView = window.getDecorView();
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return super.dispatchKeyEvent(event);
        }
        if (updateBlocking) return super.dispatchKeyEvent(event);
        int keyCode = event.getKeyCode();
        if (onboardingVisible()) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                    || keyCode == KeyEvent.KEYCODE_ENTER
                    || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
                    || keyCode == KeyEvent.KEYCODE_BACK) {
                dismissOnboarding();
            }
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK && panelVisible()) {
            hidePanels();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (settingsPanel.getVisibility() == View.VISIBLE) {
                hidePanels();
            } else {
                showSettingsPanel();
            }
            return true;
        }
        if (channelPanel.getVisibility() == View.VISIBLE) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && channelList.hasFocus()) {
                focusActiveGroupItem();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && groupList.hasFocus()) {
                focusActiveChannelItem();
                return true;
            }
        }
        if (television && !panelVisible()) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
                    || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                showChannelPanel();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                // By default up goes to the previous channel; the reverse setting swaps the two
                // keys.
                switchChannel(reverseTvChannelKeys ? 1 : -1);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                switchChannel(reverseTvChannelKeys ? -1 : 1);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                switchSource(-1);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                switchSource(1);
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideSystemUi();
        if (updateManager != null) updateManager.onResume();
        // Playback resumes only when an update is not blocking and a channel was chosen. Time spent
        // paused does not count as frozen playback or video.
        if (!updateBlocking && player != null && currentChannel != null) {
            lastPlaybackProgressAt = lastVideoFrameAt = SystemClock.elapsedRealtime();
            player.play();
        }
    }

    @Override
    protected void onPause() {
        // Pausing here, together with the clock reset in onResume, keeps time spent in the
        // background out of the frozen checks.
        if (player != null) player.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Removing pending tasks first keeps watchdog, reveal and countdown runnables from
        // touching the player after release. shutdownNow then stops queued network work.
        mainHandler.removeCallbacksAndMessages(null);
        if (player != null) {
            clearVideoFrameMetadataListener();
            player.release();
        }
        if (updateManager != null) updateManager.shutdown();
        executor.shutdownNow();
        super.onDestroy();
    }

    /**
     * Guards values read back from preferences; the constants skip 3, so only these four values
     * count.
     */
    private static boolean isKnownAspectMode(int mode) {
        return mode == ASPECT_AUTO
                || mode == ASPECT_UNIFY_16_9
                || mode == ASPECT_FILL
                || mode == ASPECT_FORCE_4_3;
    }

    /**
     * Keeps API 30 insets calls in their own class, reached only after the SDK check in
     * hideSystemUi. The bars reappear briefly when the user swipes from an edge.
     */
    private static final class Api30SystemUi {
        static void hide(Window window) {
            WindowInsetsController controller = window.getInsetsController();
            if (controller == null) return;
            controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
            controller.setSystemBarsBehavior(
                    WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }
    }

    /**
     * Checks transports in a fixed priority, so a VPN carried over Wi-Fi reports vpn. A network
     * with unreadable capabilities reports other.
     */
    private static final class Api23Network {
        static String networkType(ConnectivityManager manager) {
            Network network = manager.getActiveNetwork();
            if (network == null) return "offline";
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
            if (capabilities == null) return "other";
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return "vpn";
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return "ethernet";
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "wifi";
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "cellular";
            return "other";
        }
    }
}
