/*
 * Shows a playlist of audio tracks in a scrolling list with transport controls, plays them through
 * a bound AudioService and manages downloads through a bound AudioCacheService. onStart binds both
 * services and registers four broadcast receivers, and onStop unbinds and unregisters them, so the
 * service fields can be null between those calls and each use checks them. The playlist is either
 * built directly from string-array resources or arrives from Audio35221_PlaylistManager by
 * broadcast, and each arrival is synced into the service so that both sides share one list.
 * Long-press actions set a track as a system sound after a write-settings and then a storage
 * permission step, or open a track-info path: a progress dialog, a lookup task, then a result
 * dialog.
 */
package com.galdero.musicsad;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * AndroMo audio playlist activity based on RecyclerView.
 */
public class Audio35221 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

    /**
     * Static, so every instance of this activity shares one navigator; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentNavigator parentNavigator = new AndromoActivity.ParentNavigator();

    private static boolean autoPlayEnabled = true;

    /**
     * Position of this class in the activity_000_classes array, found in onCreate. It stays -1
     * when the class is not listed, and it is passed to ActivityTitles.get for the fallback share
     * text.
     */
    int activityIndex = -1;
    /**
     * Sound action waiting on a permission: 1 ringtone, 2 notification, 3 alarm, -1 none. Together
     * with pendingRequestIndex it carries the request across the settings screen or the permission
     * prompt, and both are reset to -1 when that path ends or is declined.
     */
    private int pendingRequestType = -1;
    private int pendingRequestIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    /**
     * Tints for the controls. applyToolbarColors replaces both defaults and makes inactiveColor a
     * dimmed form of activeColor; the shuffle and repeat indicators use it when their mode is off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * serviceBound turns true only in onServiceConnected, while serviceStarted marks that
     * bindService has already been called. onStart checks both, so a bind still waiting for its
     * connection is not issued a second time.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;

    /**
     * The first four switches gate both the entry in onCreateTrackContextMenu and its branch in
     * onContextItemSelected; shareActionEnabled decides whether the share action stays in the
     * options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Whether the next blink tick shows the elapsed-time text; each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created together with the activity, so runnables posted to it run on the thread that built
     * the activity; the track-info paths use it to touch dialogs and toasts from task callbacks.
     */
    private final Handler handler = new Handler();

    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether a stop clears the title.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Contents of the track-info dialog (id 2). showTrackInfo fills them, onSaveInstanceState
     * writes them and onCreate reads them back so the dialog can be rebuilt after recreation;
     * trackInfoScrollY holds the description's scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * showingTrackInfo is true while dialog 2 is open. pendingTrackInfoItem is the item whose
     * lookup runs behind dialog 3, and trackInfoTask is that lookup, kept so that it can be
     * cancelled.
     */
    boolean showingTrackInfo;
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    volatile String lastFetchedUrl;    // blocks multiple requests for same URL
    /**
     * True when a stored playlist exists; it turns on reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or playlist refresh starts track 0, and the flag is
     * cleared right after use.
     */
    private boolean pendingRefresh;
    private Playlist playlist;
    private CacheHandle cacheHandle;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private int displayRotation = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action from the options menu. It is null until onCreateOptionsMenu runs, and stays
     * null when that menu drops the action; showProgressIndicator places a spinner in it.
     */
    private MenuItem refreshMenuItem;

    /**
     * progressPending records a spinner request made before refreshMenuItem existed. refreshNeeded
     * decides whether the refresh action stays in the menu. Both are saved with the instance
     * state.
     */
    private boolean progressPending;
    private boolean refreshNeeded;
    private boolean retainingInstance;

    private View trackInfoView;

    /**
     * Each tick toggles the elapsed-time text between visible and invisible, so a paused track
     * blinks. It is started on Paused and stopped on Preparing, Stopped and Playing, where the
     * text is also forced visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Copies the service position to the seek bar and the elapsed time, then reposts itself one
     * second later only while the service reports playing, so the loop ends by itself after a
     * pause or stop. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;
            if (seekBar == null)
                return;

            int pos = audioService.getPosition();
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTime(TimeFormatter.format(pos));
            }
            else {
                seekBar.setProgress(pos);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
    };

    /**
     * Builds the long-press menu for one row. Each entry's group id names its action and its item
     * id carries the track index, which onContextItemSelected reads back. Track info is offered
     * only when the item exists, the ringtone entry also needs telephony, and download entries
     * need a cacheable, non-live track.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int item) {
        if (playlist != null && playlist.isValidIndex(item)) {
            AudioItem audioItem = playlist.getItem(item);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, item, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, item, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, item, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, item, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextEnabled) {
                menu.add(4, item, 0, R.string.audio_context_menu_share);
            }
            // Groups 11, 12, 13 and 19 download, cancel or delete a track that can be cached.
            if (audioItem != null && audioItem.isCacheable() && !audioItem.playerType.isLive()) {
                menu.add(11, item, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, item, 0, R.string.audio_context_menu_download);
                // Cancel is offered only while the cache service reports DOWNLOADING for that URL,
                // and delete only while it reports the URL cached; both need the cache service
                // bound.
                if (audioCacheService != null && audioCacheService.getState(audioItem.url) == CacheItem.DownloadState.DOWNLOADING) {
                    menu.add(13, item, 0, R.string.audio_context_menu_cancel_download);
                }
                if (audioCacheService != null && audioCacheService.isCached(audioItem.url)) {
                    menu.add(19, item, 0, R.string.audio_context_menu_delete_download);
                }
            }
        }
    }

    /**
     * Negative indexes from the adapter are ignored.
     */
    @Override
    public void onTrackClick(int index) {
        if (index >= 0)
            playTrackAt(index);
    }

    /**
     * Receives the AudioService once bound. When the service has no list it is given ours; when
     * its list matches ours, the service's instance replaces ours, so the list view and the
     * service work on one object.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder is cast to LocalBinder and the service object is taken from its
            // serviceRef; the cast works only for a binder of that class.
            audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
            serviceBound = true;
            // updateSeekBar reads audioService, so it must run after the assignment above.
            updateSeekBar();

            // A service that is already paused when the connection arrives restarts the blinking
            // of the elapsed time.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // An empty service receives our list without autoplay. A matching service keeps
                // its own instance, which then replaces ours and the adapter's, so index and state
                // changes show on both sides.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(currentPlaylist)) {
                    playlist = currentPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter!= null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }

                // A refresh requested before the service was bound is carried out now by starting
                // track 0.
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }

            // The shuffle and repeat indicators are redrawn now that the service is available.
            updateShuffleAndRepeat();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };
    /**
     * Receives the AudioCacheService, makes sure this screen's cache file is loaded in it, then
     * starts a CacheSyncTask that aligns cache states with storage and with playback.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            cacheBound = true;

            AudioCacheService service = audioCacheService;
            // Three cases. If nothing is loaded yet, our file is loaded. If another file is
            // loaded, ours is recorded as pendingFilename and the loaded one is saved. If our file
            // is already loaded, the pending name is cleared.
            String cacheUri = "Audio35221_cache.dat";
            if (cacheUri.length() > 0) {
                if (service.loadedFilename == null || service.loadedFilename.length() == 0) {
                    service.loadCache(cacheUri);
                }
                else if (!cacheUri.equals(service.loadedFilename)) {
                    service.pendingFilename = cacheUri;
                    service.saveCache(service.loadedFilename);
                }
                else {
                    service.pendingFilename = "";
                }
            }
            // owner must be set before execute, because doInBackground reaches the activity's
            // playlist and services through it. A new task replaces any earlier reference, and
            // onStop cancels the current one.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio35221.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheHandle = null;
        }
    };

    /**
     * Updates the controls from AudioService broadcasts. Every action is ignored unless the
     * service holds this screen's playlist, so a service busy with another list leaves these
     * controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.galdero.musicsad.broadcast.STATE_CHANGED".equals(action)) {
                    String stateValue = intent.getStringExtra("com.galdero.musicsad.extra.STATE");
                    // The state extra is an enum name; valueOf throws when the extra is missing or
                    // is not a PlaybackState name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
                    switch (state) {
                        // Preparing shows the new title and the pause button, stops the blinking
                        // and resets the position to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getCurrentTitle());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            // onStop drops seekBar, so it is looked up again here before it is
                            // reset.
                            if (seekBar == null)
                                seekBar = findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // A stop blanks the title unless the title is null or already shows
                            // the no_track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null)
                                blinkTimer.start();
                            break;
                        default:
                            break;
                    }
                    // Every row is redrawn so the rows can show the new playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.galdero.musicsad.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position is in the same unit as the seek bar's maximum, which
                        // updateSeekBar takes from getDuration; a missing extra counts as 0.
                        int pos = intent.getIntExtra("com.galdero.musicsad.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                }
                else if ("com.galdero.musicsad.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text shows no_track. While the service is stopped, a non-empty text
                    // is blanked when the current title is set and is not no_track.
                    String text = intent.getStringExtra("com.galdero.musicsad.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0)
                        text = getString(R.string.no_track);
                    else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            text = "";
                    }
                    setTrackTitle(text);
                }
                else if ("com.galdero.musicsad.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.galdero.musicsad.broadcast.ERROR".equals(action)) {
                    String error = intent.getStringExtra("com.galdero.musicsad.extra.ERROR_MESSAGE");
                    if (error != null)
                        setTrackTitle(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.galdero.musicsad.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.galdero.musicsad.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Plays the track of a finished download when the request asked for autoplay. A download
     * started through the intent path of context group 11 carries AUTOPLAY true, so its DOWNLOADED
     * broadcast plays that track.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // DOWNLOADED and ALREADY_IN_CACHE: a download asked for with AUTOPLAY plays its track.
            String from = intent.getStringExtra("com.galdero.musicsad.extra.FROM_URI");
            // Only the first entry whose URL equals FROM_URI exactly is played, so a URL listed
            // twice plays at its earliest position; with no match, nothing plays.
            if (intent.getBooleanExtra("com.galdero.musicsad.extra.AUTOPLAY", false) && playlist != null) {
                for (int n = 0; n < playlist.size(); n++) {
                    if (playlist.getUrl(n).equals(from)) {
                        playTrackAt(n);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Applies results from Audio35221_PlaylistManager. A loaded or expanded list becomes the
     * playlist, keeps the shuffle and repeat modes read from preferences, is synced into the
     * service and shown. A failed load falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.galdero.musicsad.Audio35221.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old one: true when the service has no list or its list matches the old one.
                boolean matchedService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                // The list is read from the manager's getCurrentPlaylist, not from the intent.
                Playlist loaded = Audio35221_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleAndRepeat();
                    // A loaded list is written back at once. An expanded list is not saved here,
                    // because expandPlaylist sends SAVE_AFTER_EXPANDING with its request.
                    savePlaylist();
                    if (matchedService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();

                    // When the service is paused on this list, the elapsed time starts blinking
                    // again.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            }
            else if ("com.galdero.musicsad.Audio35221.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored list could be loaded, so the list is expanded again from resources
                // through the manager, which also shows the spinner.
                expandPlaylist();
            }
            else if ("com.galdero.musicsad.Audio35221.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean matchedService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio35221_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleAndRepeat();
                    if (matchedService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when no expanded list came back.
                hideProgressIndicator();
            }
            else if ("com.galdero.musicsad.Audio35221.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.galdero.musicsad.Audio35221.PlaylistManager.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.galdero.musicsad.PlaylistManager.extra.STATUS");
                if (message != null) {
                    // The status extra must be a PlaylistStatus name. Only ERROR_EXPANDING is
                    // handled, by hiding the spinner that expandPlaylist showed.
                    PlaylistStatus status = PlaylistStatus.valueOf(message);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideProgressIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls, finds this activity's index and restores saved state. It then
        // starts loading a stored playlist, builds one from resources, or waits for a manager that
        // is already at work.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio35221_activity_title);
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep the id set in their own layout.
            stub.setInflatedId(View.NO_ID);
            View controlsLayout = stub.inflate();
            if (controlsLayout == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only when not cached yet, since updatePlayPauseButtons may already
        // have set them.
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The layout must contain the recycler; later code reads its adapter without a null check
        // on the view.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looks this class up in activity_000_classes, whose entries are names relative to the
        // package. An entry "Audio35221" at position 2 matches the full class name and gives
        // activityIndex 2; with no match the value stays -1.
        if (activityIndex == -1) {
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String currentClassName = getClass().getName();
            String packagePrefix = getPackageName() + ".";

            activityIndex = -1;
            for (int c = 0; c < classNames.length; c++) {
                String className = packagePrefix + classNames[c];
                if (currentClassName.equals(className)) {
                    activityIndex = c;
                    break;
                }
            }
        }

        // Restores the state written by onSaveInstanceState, so each key must match the one
        // written there. restoringTrackInfo is true when dialog 2 was open or its lookup was
        // running.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFetchedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            restoringTrackInfo = showingTrackInfo || pendingTrackInfoItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingRefresh = false;
        // When the manager is neither loading nor expanding, this screen starts the work itself;
        // otherwise it waits for the manager's broadcast.
        if (!Audio35221_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isStored(this);
            if (playlistExpandable) {
                refreshNeeded = true;
                // reload a stored playlist older than one day unless track info is being restored
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // With no stored list, the list is built here from the files, titles, descriptions
                // and types arrays and shown at once, without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistKey = "Audio35221/playlist_311960_270287_35221";
                expander.expandState = Playlist.PlaylistExpander.ExpandState.RESOURCES;
                Resources res = getResources();
                expander.setResources(res.getStringArray(R.array.Audio35221_track_files),
                        res.getStringArray(R.array.Audio35221_track_titles),
                        res.getStringArray(R.array.Audio35221_track_descriptions),
                        res.getStringArray(R.array.Audio35221_track_types));
                expander.expandTrigger = Playlist.ExpandTrigger.AUTOMATIC;
                expander.defaultPlaylistMode = getShuffleMode();
                expander.defaultRepeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        else {
            // On a fresh start while the manager is busy, the refresh action is offered only if a
            // stored list exists; after recreation the restored flags are kept.
            if (savedInstanceState == null) {
                refreshNeeded = Playlist.isStored(this);
                playlistExpandable = refreshNeeded;
            }
            if (Audio35221_PlaylistManager.isExpanding(this))
                showProgressIndicator();
        }

        // The hardware volume keys then change music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.show(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take the colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A toolbar colour of -1 is ignored; any other value paints the controls bar. The action
     * colour, or -1 for the theme's colour, tints the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbar, int action) {
        if (toolbar != -1) {
            toolbarColor = toolbar;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(action);
    }

    /**
     * The share action is either pinned to the toolbar or removed. The refresh action is kept only
     * when refreshNeeded is set, and a spinner requested before the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
                showProgressIndicator();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries for the stored shuffle and repeat modes each time the menu opens,
     * so the menu matches changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu shuffleMenu = modeItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem menuItem = shuffleMenu.findItem(
                        getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeRoot = menu.findItem(R.id.repeat_mode);
        if (repeatModeRoot != null) {
            SubMenu repeatMenu = repeatModeRoot.getSubMenu();
            if (repeatMenu != null) {
                int menuResource;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        menuResource = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuResource = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuResource = R.id.repeat_mode_all;
                        break;
                    default:
                        menuResource = R.id.repeat_mode_off;
                        break;
                }
                MenuItem menuItem = repeatMenu.findItem(menuResource);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles options menu item selections.
     *
     * @param item Selected menu item.
     * @return true to consume the event, false to let Android continue processing.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean consumed = false;
        switch (item.getItemId()) {
            // The share text prefers the service's current title and URL. Without a service track,
            // the playlist's current item is formatted by buildNowPlayingText, and when the text
            // is still empty the activity title is used.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getCurrentTitle();
                    // A title equal to no_track marks the absence of a track, so it is left out of
                    // the text.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem serviceItem = audioService.getCurrentItem();
                    if (serviceItem != null && serviceItem.hasUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += serviceItem.url;
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        shareText = buildNowPlayingText(currentItem);
                    }
                }
                if (shareText.length() == 0) {
                    String activityName = ActivityTitles.get(this, activityIndex);
                    shareText = getString(R.string.listening_to, activityName);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                consumed = true;
                break;

            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                consumed = true;
                break;

            // Refresh saves the scroll row and current track first, then has the manager rebuild
            // the list.
            case R.id.refresh:
                savePlaybackPosition();
                expandPlaylist();
                consumed = true;
                break;

            // The shuffle entries leave consumed false, so super.onOptionsItemSelected also
            // receives them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;

            // Without a playlist the repeat entries change nothing and are passed on to super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;

            // This entry only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;

            default:
                break;
        }

        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() { return parentNavigator.isReachable(this, "material"); }

    /**
     * Code 50 returns from the write-settings screen opened by requestWriteSettingsThenSet. With
     * the permission now granted, the pending sound request goes on to the storage check;
     * otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestIndex != -1) {
                    requestStorageThenSetSound(pendingRequestType, pendingRequestIndex);
                }
            }
            else {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play hands the playlist to the service and sends its current
     * index, or 0 without a playlist. Prev and next go through the service when it holds this
     * list; otherwise they only move this list's current index and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            if (v.getId() == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent i = new Intent(audioService.getPlayAction(), null,
                            Audio35221.this, audioService.getClass());
                    i.putExtra("com.galdero.musicsad.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.galdero.musicsad.extra.PLAYER_TYPE", 0);
                    startService(i);
                }
            }
            else if (v.getId() == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            Audio35221.this, audioService.getClass()));
                }
            }
            else if (v.getId() == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            Audio35221.this, audioService.getClass()));
                }
            }
            else if (v.getId() == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null,
                            Audio35221.this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (v.getId() == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            Audio35221.this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (v.getId() == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast
                // with the new state.
                if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL)
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (v.getId() == R.id.indicator_repeat) {
                // Each tap moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with
                // a toast naming the new mode.
                Playlist.RepeatMode current = getRepeatMode();
                switch (current) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles the row menu built by onCreateTrackContextMenu: the item id is the track index and
     * the group id the action. Each known group is reported as consumed even when its guard fails;
     * unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int track = item.getItemId();
        boolean consumed;
        if (track != -1) {
            switch (item.getGroupId()) {

                // Setting a sound needs WRITE_SETTINGS on API 23 and later, and then storage
                // permission. The type number 1, 2 or 3 travels as pendingRequestType and later as
                // the permission request code.
                case 1:     // set as ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSetSound(1, track);
                        }
                        else {
                            requestWriteSettingsThenSet(1, track);
                        }
                    }
                    break;
                case 2:     // set as notification sound
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSetSound(2, track);
                        }
                        else {
                            requestWriteSettingsThenSet(2, track);
                        }
                    }
                    break;
                case 3:     // set as alarm sound
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSetSound(3, track);
                        }
                        else {
                            requestWriteSettingsThenSet(3, track);
                        }
                    }
                    break;
                // The chosen row is formatted by buildNowPlayingText; a missing playlist or item
                // shows an error toast and nothing is shared.
                case 4:     // share
                    if (shareContextEnabled) {
                        Intent shareContextMenuIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(track);
                            if (selectedItem != null) {
                                String shareText = buildNowPlayingText(selectedItem);
                                if (shareText.length() == 0) {
                                    String activityName = ActivityTitles.get(this, activityIndex);
                                    shareText = getString(R.string.listening_to, activityName);
                                }
                                shareContextMenuIntent = new Intent(Intent.ACTION_SEND);
                                shareContextMenuIntent.setType("text/plain");
                                shareContextMenuIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareContextMenuIntent != null) {
                            startActivity(shareContextMenuIntent);
                        }
                    }
                    break;
                // Stores the item and opens the progress dialog (id 3); onPrepareDialog starts the
                // lookup for it.
                case 6:     // track info
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(track);
                        if (ai != null) {
                            pendingTrackInfoItem = ai;
                            showDialog(3);
                        }
                    }
                    break;
                // With the cache service bound, the download starts directly and break leaves the
                // switch. Otherwise an intent starts the service with the URL and AUTOPLAY, and
                // AudioCacheServiceReceiver plays the track when the download broadcast arrives.
                case 11:    // download, then play
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(track);
                        if (ai != null && ai.isCacheable() && !ai.playerType.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(ai.url, false, true);
                                break;
                            }
                            Intent intent = new Intent("com.galdero.musicsad.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galdero.musicsad.extra.FROM_URI", ai.url);
                            intent.putExtra("com.galdero.musicsad.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                    break;
                case 12:    // download only
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(track);
                        if (ai != null && ai.isCacheable() && !ai.playerType.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(ai.url, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.galdero.musicsad.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galdero.musicsad.extra.FROM_URI", ai.url);
                            intent.putExtra("com.galdero.musicsad.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                // Cancel goes to FileDownloader only when the service's cache reports DOWNLOADING
                // for the URL; queued or finished entries are left alone.
                case 13:    // cancel a running download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem ai = playlist.getItem(track);
                        if (ai != null) {
                            AudioCacheService service = audioCacheService;
                            String uri = ai.url;
                            if (service.cache != null && uri != null && uri.length() > 0) {
                                CacheItem.DownloadState state = service.cache.getState(uri);
                                if (state != CacheItem.DownloadState.QUEUED && state == CacheItem.DownloadState.DOWNLOADING) {
                                    Intent intent = new Intent("com.galdero.musicsad.FileDownloader.action.CANCEL", null,
                                            service.getApplicationContext(), FileDownloader.class);
                                    intent.putExtra("com.galdero.musicsad.extra.FROM_URI", uri);
                                    service.startService(intent);
                                }
                            }
                        }
                    }
                    break;
                // Groups 14 and 15 both play the chosen track.
                case 14:
                    playTrackAt(track);
                    break;
                case 15:
                    playTrackAt(track);
                    break;
                // Pause and stop act only when this list is the service's list and the chosen
                // track is its current one, so a track of another list is left alone.
                case 16:    // pause the current track
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(track)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:    // stop the current track
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(track)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // For the current track of the service's list, this rewinds to 0 and starts a
                // download of it when the cache service is bound. For any other track it only
                // starts the download, which then needs the cache service. The rows are redrawn
                // only when one of these ran.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean updateList;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(track)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(playlist.getUrl(track), false, false);
                            }
                            updateList = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.startDownload(playlist.getUrl(track), false, false);
                            updateList = true;
                        }
                        else {
                            updateList = false;
                        }
                        if (updateList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Deletes the cached file directly when the cache service is bound, or else
                // through a DELETE intent to that service.
                case 19:    // delete the cached file
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(track);
                        if (ai != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(ai.url);
                                break;
                            }
                            Intent intent = new Intent("com.galdero.musicsad.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galdero.musicsad.extra.FROM_URI", ai.url);
                            startService(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            consumed = true;
        }
        else {
            consumed = super.onContextItemSelected(item);
        }

        return consumed;
    }

    /**
     * Request codes 1 to 3 are the pending types passed to requestPermissions and are mapped here
     * to RingtoneManager types; a denial sets nothing. The pending fields are reset for every
     * code, including codes passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }

    /**
     * Asks the playlist manager to expand the playlist from the track resources.
     */
    private void expandPlaylist() {
        // The manager gets a list shell through setCurrentPlaylist and the resource ids of the
        // four track arrays by intent. Its reply reaches PlaylistManagerReceiver;
        // PLAYLIST_EXPANDED hides the spinner shown here, as does an ERROR carrying
        // ERROR_EXPANDING.
        Intent serviceIntent = new Intent("com.galdero.musicsad.Audio35221.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio35221_PlaylistManager.class);

        // Unlike the expander in onCreate, this one gets no resource arrays and no RESOURCES
        // state; the manager receives the array ids through the intent extras.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistKey = "Audio35221/playlist_311960_270287_35221";
        expander.expandTrigger = Playlist.ExpandTrigger.AUTOMATIC;
        expander.defaultPlaylistMode = getShuffleMode();
        expander.defaultRepeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio35221_PlaylistManager.setCurrentPlaylist(expander.build());
        serviceIntent.putExtra("com.galdero.musicsad.PlaylistManager.extra.FILES_RES_ID", R.array.Audio35221_track_files);
        serviceIntent.putExtra("com.galdero.musicsad.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio35221_track_titles);
        serviceIntent.putExtra("com.galdero.musicsad.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio35221_track_descriptions);
        serviceIntent.putExtra("com.galdero.musicsad.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio35221_track_types);
        serviceIntent.putExtra("com.galdero.musicsad.PlaylistManager.extra.FILENAME", "Audio35221_playlist.json");
        serviceIntent.putExtra("com.galdero.musicsad.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        showProgressIndicator();
    }

    /**
     * Asks the manager to load the stored JSON file, passing the maximum age in milliseconds. The
     * reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.galdero.musicsad.Audio35221.PlaylistManager.action.LOAD", null, this,
                Audio35221_PlaylistManager.class);
        intent.putExtra("com.galdero.musicsad.PlaylistManager.extra.FILENAME", "Audio35221_playlist.json");
        intent.putExtra("com.galdero.musicsad.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The list is handed over through setCurrentPlaylist before the intent is sent, so it is in
     * place when the manager handles SAVE.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.galdero.musicsad.Audio35221.PlaylistManager.action.SAVE", null, this,
                Audio35221_PlaylistManager.class);
        intent.putExtra("com.galdero.musicsad.PlaylistManager.extra.FILENAME", "Audio35221_playlist.json");
        Audio35221_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service holds a list that differs from this.playlist but matches the
                // new one, the new list takes its place. A service list that matches neither keeps
                // playing, and nothing is sent.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's current index is kept when its item is the service's
                    // current item. Otherwise the new list is searched, first by item equality and
                    // then by URL ignoring case. Example: the service plays a.mp3 while its list's
                    // index points elsewhere; A.MP3 at position 2 of the new list makes the index
                    // 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        index = -1;
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && newPlaylist.items != null) {
                            int size = newPlaylist.items.size();
                            for (int n = 0; n < size; n++) {
                                if (currentItem.equals(newPlaylist.items.get(n))) {
                                    index = n;
                                    break;
                                }
                            }
                            if (index == -1 && currentItem.url != null) {
                                for (int n = 0; n < size; n++) {
                                    if (currentItem.url.equalsIgnoreCase(newPlaylist.items.get(n).url)) {
                                        index = n;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // An index of -1, or one out of range, leaves the new list's selection
                    // untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's state, so the rows draw the right play
                // state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Creates the adapter on the first call and later only swaps its playlist, then scrolls to the
     * row saved by savePlaybackPosition (0 when none) and serves a pending refresh.
     */
    void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so track 0 starts when the service is stopped, even on
                // this list, or when it is paused on another list.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * Selects the index in playlist, looks the item up in the adapter's list and, when both an
     * item and a service exist, starts it there. An index the adapter's list does not hold starts
     * nothing.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selected = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(index) : null) : null;
        if (selected != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.galdero.musicsad.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulling trackTitleView makes updateSeekBar write the new title, since it sets the
            // title only while that field is null.
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarted = true;
                // If the activity is not bound yet, it binds with the same play intent, and the
                // connection callback then updates the controls.
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * Stores the first fully visible row, the playlist's playback state name and its current index
     * in this activity's preferences, writing them synchronously with commit. With no fully
     * visible row, -1 is stored as 0.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both objects exist and isSameAs reports a match; the controls that act on the
     * service's current track depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 no runtime check exists, so true is returned.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE reports none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The spinner replaces the refresh action's view until hideProgressIndicator sets that view
     * back to null.
     */
    private void showProgressIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else {
            // the refresh action is not ready yet; show progress once the menu is created
            progressPending = true;
        }
    }

    /**
     * Clears progressPending even without a menu, so a pending request is not applied later.
     */
    void hideProgressIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressPending = false;
    }

    /**
     * Syncs the seek bar, times and play/pause buttons with the service. The bar is looked up on
     * every call because onStop drops it, and it is disabled when the service is not on this list.
     * While playing, it starts progressUpdater; each call also sets a new change listener.
     */
    void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The maximum is the duration, so positions from the service and from
                    // broadcasts use the same unit.
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getCurrentTitle());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // Only user drags seek, and only on this list; setProgress calls from the code
                    // arrive with fromUser false and are ignored.
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing is true and the service
     * holds this list, so playback of another list shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * The time and title views are looked up lazily and cached; when the view is missing, these
     * setters do nothing to the layout.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * The text is recorded in statusText even when no title view exists, so it is still saved and
     * compared later.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * One Toast is reused, so a new message replaces the one on screen; null or empty messages are
     * ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Takes activeColor from the argument, or from the toolbar theme's foreground when it is -1,
     * and keeps the old value when the theme attribute is missing. It derives inactiveColor by
     * dimming, then tints every control; shuffle and repeat get inactiveColor until their update
     * methods tint them again.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }
        ImageView playView = findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(activeColor);
        TextView currentView = findViewById(R.id.time_current);
        if (currentView != null)
            currentView.setTextColor(activeColor);
        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView totalView = findViewById(R.id.time_total);
        if (totalView != null)
            totalView.setTextColor(activeColor);
    }

    private void updateShuffleAndRepeat() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * SHUFFLE tints the indicator active; any other mode restores the shuffle icon and tints it
     * inactive.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon in the active colour and ALL_TRACKS the plain repeat
     * icon in the active colour; OFF and any other mode show the plain icon in the inactive
     * colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on this list and on the service's list, shuffling each for SHUFFLE, then
     * redraws the indicator, stores the mode and shows the message.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String message) {
        if (playlist != null) {
            playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                // reuse our shuffle order so both lists play in the same order
                boolean copied = false;
                // Our order is copied when its size equals the service list's item count, or when
                // the service list has no items. Example: a 5-entry order goes to a 5-item service
                // list, while a 4-item service list shuffles itself.
                if (playlist != null && playlist.shuffleOrder != null
                        && (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                        || playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                    servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    copied = true;
                }
                if (!copied) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // Shared preferences under this fixed name hold the modes for every instance, so the
        // choice lasts across restarts and getShuffleMode reads it back.
        SharedPreferences sharedPreferences = getSharedPreferences("com.example.musicsad.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the mode to the service and to the list separately, since either may be absent, then
     * redraws, stores it and shows the message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.example.musicsad.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The stored name wins, and OFF is the default when none is stored. valueOf never returns
     * null, so the fallbacks run only when no preferences object comes back; a stored name that is
     * not a RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.example.musicsad.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            mode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: the stored name, SEQUENTIAL when none is stored, and the
     * fallbacks only without a preferences object.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode mode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.example.musicsad.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            mode = Playlist.PlaylistMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playlistMode;
            }
            else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            }
            else {
                mode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Formats the title, the artist, album and year that are present, and the URL, then wraps the
     * result in the listening_to string. Example: title "Intro", artist "Band", album "Live", no
     * year and URL "t.mp3" give "Intro (Band, Live) t.mp3". Without a title only the URL is used,
     * and without either an empty text is wrapped.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text;
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                if (item.hasUrl()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.url;
                }
            }
            else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                }
                else {
                    text = "";
                }
            }
        }
        else {
            text = "";
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Maps the three RingtoneManager types to display names; any other type throws
     * IllegalArgumentException, so callers pass only those three.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and telephony is present for ringtones; each failure shows its
     * own toast. Otherwise SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setSound(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.playerType.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.galdero.musicsad.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.galdero.musicsad.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.galdero.musicsad.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * OK and Cancel share clickListener, which tells them apart by its which argument; dismissing
     * with back goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the request. If storage permission is held, the sound is set at once and the pending
     * fields are cleared. If not, a rationale dialog appears when Android asks for one, or else
     * the permission is requested with the type as request code, leaving the pending fields for
     * onRequestPermissionsResult.
     */
    private void requestStorageThenSetSound(int requestType, int index) {
        pendingRequestType = requestType;
        pendingRequestIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending type, 1 to 3, which
                                        // onRequestPermissionsResult maps back to a sound type.
                                        ActivityCompat.requestPermissions(Audio35221.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingRequestIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        }
        else {
            switch (requestType) {
                case 1:
                    setSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingRequestIndex = -1;
        }
    }

    /**
     * Asks for confirmation before opening the system write-settings screen for this package; the
     * result returns to onActivityResult with code 50. Declining or cancelling clears the pending
     * request.
     */
    private void requestWriteSettingsThenSet(int requestType, int index) {
        pendingRequestType = requestType;
        pendingRequestIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                    }
                });
    }

    /**
     * False for null and for the last URL whose info was shown, so asking again for the same live
     * stream skips the lookup.
     */
    private boolean isNewTrackUrl(String url) {
        return url != null && !url.equals(lastFetchedUrl);
    }

    /**
     * True only when the cache service is bound and a file exists at the path it reports for the
     * URL.
     */
    private boolean isCachedFile(String url) {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getPath(url)).exists();
    }

    /**
     * Binds the services and registers the receivers, each guarded by its own field or flag so
     * repeated calls do not register twice; onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceStarted is set before the bind, so a second onStart before the connection arrives
        // does not bind again.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;

            Intent intent = new Intent("com.galdero.musicsad.audio.action.START", null, Audio35221.this, AudioService.class);
            intent.putExtra("com.galdero.musicsad.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galdero.musicsad.broadcast.STATE_CHANGED");
            filter.addAction("com.galdero.musicsad.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galdero.musicsad.broadcast.POSITION_CHANGED");
            filter.addAction("com.galdero.musicsad.broadcast.TRACK_CHANGED");
            filter.addAction("com.galdero.musicsad.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            registerReceiver(audioServiceReceiver, filter);
        }
        if (!cacheBound) {
            // cacheBound takes the result of bindService, so a failed bind is retried on the next
            // onStart.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galdero.musicsad.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.galdero.musicsad.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(audioCacheServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galdero.musicsad.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galdero.musicsad.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galdero.musicsad.Audio35221.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galdero.musicsad.Audio35221.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galdero.musicsad.Audio35221.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galdero.musicsad.Audio35221.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galdero.musicsad.Audio35221.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            registerReceiver(playlistManagerReceiver, filter);
        }
        // At this point the service may not be connected yet, in which case updateSeekBar disables
        // the bar until the connection callback runs.
        updateSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The scroll row and current track are saved each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackPosition();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Writes the keys that onCreate reads back. The scroll offset is read from the open dialog's
     * view, while the other track-info strings are written even when the dialog is closed.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastFetchedUrl);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the sync
     * task, then releases the bindings and receivers set up in onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio35221_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds, also a bind whose connection has not arrived yet, and resets both flags so that
        // the next onStart binds again.
        if (serviceBound || serviceStarted) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next use looks them up again.
        trackTitleView = null;
        seekBar = null;
        hideProgressIndicator();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return, a list the manager last expanded is expanded again. A saved list is reloaded
        // when it is older than one day.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio35221_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Id 2 is the track-info dialog; its view is kept in trackInfoView for onPrepareDialog and
     * onSaveInstanceState. Id 3 is the indeterminate progress shown while a lookup runs. Both ways
     * of closing dialog 2 clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:     // track info
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;

            case 3:     // getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling cancels the lookup and removes the dialog, so the next showDialog(3)
                // builds a new one; with no task running, cancelling does nothing here.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Id 2 fills the info dialog from the trackInfo fields; id 3 starts the lookup that will fill
     * them.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Each metadata field shows its heading, rule and text only when it is non-empty;
            // otherwise all three are hidden.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    }
                    else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                View artistHorizontal = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeader != null)
                        artistHeader.setVisibility(View.VISIBLE);
                    if (artistHorizontal != null)
                        artistHorizontal.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeader != null)
                        artistHeader.setVisibility(View.GONE);
                    if (artistHorizontal != null)
                        artistHorizontal.setVisibility(View.GONE);
                    if (artistTextView != null)
                        artistTextView.setVisibility(View.GONE);
                }

                View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                View albumHorizontal = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeader != null)
                        albumHeader.setVisibility(View.VISIBLE);
                    if (albumHorizontal != null)
                        albumHorizontal.setVisibility(View.VISIBLE);
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeader != null)
                        albumHeader.setVisibility(View.GONE);
                    if (albumHorizontal != null)
                        albumHorizontal.setVisibility(View.GONE);
                    if (albumTextView != null)
                        albumTextView.setVisibility(View.GONE);
                }

                View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                View yearHorizontal = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeader != null)
                        yearHeader.setVisibility(View.VISIBLE);
                    if (yearHorizontal != null)
                        yearHorizontal.setVisibility(View.VISIBLE);
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeader != null)
                        yearHeader.setVisibility(View.GONE);
                    if (yearHorizontal != null)
                        yearHorizontal.setVisibility(View.GONE);
                    if (yearTextView != null)
                        yearTextView.setVisibility(View.GONE);
                }

                View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastHorizontal = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeader != null)
                        shoutcastHeader.setVisibility(View.VISIBLE);
                    if (shoutcastHorizontal != null)
                        shoutcastHorizontal.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeader != null)
                        shoutcastHeader.setVisibility(View.GONE);
                    if (shoutcastHorizontal != null)
                        shoutcastHorizontal.setVisibility(View.GONE);
                    if (shoutcastTextView != null)
                        shoutcastTextView.setVisibility(View.GONE);
                }

                View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                View descriptionHorizontal = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeader != null)
                        descriptionHeader.setVisibility(View.VISIBLE);
                    if (descriptionHorizontal != null)
                        descriptionHorizontal.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The scroll offset is restored in a posted runnable, so it is applied
                        // after the new text has been laid out.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeader != null)
                        descriptionHeader.setVisibility(View.GONE);
                    if (descriptionHorizontal != null)
                        descriptionHorizontal.setVisibility(View.GONE);
                    if (descriptionTextView != null)
                        descriptionTextView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
            // Takes the item stored by the track-info context action and picks a lookup task by
            // the kind of track.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.playerType.isLive()) {
                    // Live streams use ShoutcastLookupTask; a URL equal to lastFetchedUrl skips
                    // the lookup and shows the dialog with empty metadata.
                    if (isNewTrackUrl(item.url)) {
                        pendingTrackInfoItem = item;
                        ShoutcastLookupTask.ShoutcastListener listener = new ShoutcastLookupTask.ShoutcastListener() {
                            @Override
                            public void onShoutcastDataRetrieved(StreamMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };
                        ShoutcastLookupTask shoutcastTask = new ShoutcastLookupTask(listener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.url});
                    }
                    else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                }
                else {
                    pendingTrackInfoItem = item;
                    StreamMessageListener listener = new StreamMessageListener() {
                        @Override
                        public void onStreamMessageAvailable(StreamMetadata metadata) {
                            showTrackInfo(item, metadata);
                        }
                    };
                    // Asset files are opened inside the playlist's folder when one is set: folder
                    // "music" and URL "a.mp3" give "music/a.mp3". Other URLs go to StreamInfoTask.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String uriStr = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uriStr : uriStr;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, no lookup runs, so the task and the
                            // item are cleared here and the missing file is reported in a posted
                            // toast.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                final String audioFile = item.url;
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // No lookup runs, so the progress dialog is closed here.
                                        removeDialog(3);
                                        String format = getString(R.string.cant_identify_file_asset_file_missing);
                                        String message = String.format(format, audioFile);
                                        Toast.makeText(Audio35221.this, message, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                    else {
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.url});
                    }
                }
            }
            else {
                // Without an item, only an error toast is posted.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Audio35221.this, R.string.cant_identify_track_id3_error, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Called from lookup callbacks; the dialog work is posted to handler. Clearing the task and
     * the item first means the progress dialog's cancel listener finds no task and does nothing.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Without metadata only the item's title shows. With it, the stream title
                    // follows a blank line: item "Radio" and stream title "Song" give "Radio", an
                    // empty line, then "Song".
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String lineSeparator = System.getProperty("line.separator");

                        if (metadata.getTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // Builds the online status and then the listener, peak, maximum and
                        // bitrate lines from the metadata through format strings, one per line.
                        StringBuilder sb = new StringBuilder();
                        sb.append(metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
                        sb.append(lineSeparator);
                        sb.append(getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners));
                        sb.append(lineSeparator);
                        sb.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
                        sb.append(lineSeparator);
                        sb.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
                        sb.append(lineSeparator);
                        sb.append(getString(R.string.metadata_bitrate, metadata.bitrate));
                        trackInfoShoutcast = sb.toString();
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    // Recorded after the dialog is shown, so isNewTrackUrl skips the lookup for
                    // this URL next time.
                    lastFetchedUrl = item.url;
                }
            });
        }
    }

    /**
     * Raw AsyncTask that reconciles cache entries in the background. doInBackground returns a
     * Boolean, and onPostExecute redraws the rows only when it is true and the task was not
     * cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute; every playlist and service access in the task
         * goes through it.
         */
        Audio35221 owner;

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Object o) {
            Boolean changed = (Boolean)o;
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Brings the cache states of the playlist's items in line with the files on storage
         * and with the track the audio service is playing.
         *
         * @return whether any cache state was changed.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            // Storage counts as present when it is mounted, even read-only; without it, removable
            // entries are dropped below.
            if (owner.playlist != null && owner.audioCacheService != null) {

                boolean hasMedia = false;
                String state = Environment.getExternalStorageState();
                if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                    hasMedia = true;
                }
                // Read once per run, so a change to the setting takes effect on the next sync.
                boolean autoDownload = AutoDownloadSettings.isEnabled();

                if (owner.audioService != null) {
                    boolean currentPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // For another list, AudioItem.empty() is compared instead; each use of
                    // isCurrentItem is also guarded by currentPlaylist.
                    AudioItem ai = currentPlaylist ?
                            owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled())
                            break;
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String url = item.url;
                        boolean isCurrentItem = false;
                        if (ai != null && item.url != null && ai.url != null) {
                            // URLs are compared after normalizeUrl and ignoring case, so two URLs
                            // that differ only in case count as the same track.
                            String url1 = AudioItem.normalizeUrl(item.url);
                            String url2 = AudioItem.normalizeUrl(ai.url);
                            isCurrentItem = url1.equalsIgnoreCase(url2);
                        }

                        if (owner.audioCacheService.contains(url)) {
                            CacheItem citem = owner.audioCacheService.getItem(url);
                            // A removable entry is dropped when storage is absent or its file is
                            // missing.
                            if (citem.removable && (!hasMedia || !owner.isCachedFile(url))) {
                                owner.audioCacheService.removeCached(url, false);
                                changed = true;
                            }
                            CacheItem.DownloadState downloadState = citem.state;
                            // With auto-download on, a QUEUED item that is cacheable and not live
                            // starts downloading. An entry still marked PLAYING or STREAMING that
                            // is not the service's current track is reset to STOPPED.
                            if (autoDownload && downloadState == CacheItem.DownloadState.QUEUED) {
                                if (item.isCacheable() && !item.playerType.isLive()) {
                                    owner.audioCacheService.startDownload(item.url, false, false);
                                }
                            }
                            else if ((downloadState == CacheItem.DownloadState.PLAYING || downloadState == CacheItem.DownloadState.STREAMING)
                                    && (!currentPlaylist || !isCurrentItem)) {
                                owner.audioCacheService.setState(url, CacheItem.DownloadState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current track's entry is set to STREAMING, PLAYING or PAUSED from
                        // the service's state, whether or not the cache contained it before.
                        if (currentPlaylist && isCurrentItem) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.audioCacheService.setState(url, CacheItem.DownloadState.STREAMING);
                                    changed = true;
                                }
                                else {
                                    owner.audioCacheService.setState(url, CacheItem.DownloadState.PLAYING);
                                    changed = true;
                                }
                            }
                            else if (owner.audioService.isPaused()) {
                                owner.audioCacheService.setState(url, CacheItem.DownloadState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else {    // audioService == null
                    // Without a service only the removal check runs, and play states are left as
                    // they are.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled())
                            break;
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String url = item.url;
                        if (owner.audioCacheService.contains(url)) {
                            CacheItem citem = owner.audioCacheService.getItem(url);
                            if (citem.removable && (!hasMedia || !owner.isCachedFile(url))) {
                                owner.audioCacheService.removeCached(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

    }

}
