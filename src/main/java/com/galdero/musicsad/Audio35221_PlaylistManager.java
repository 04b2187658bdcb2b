/*
 * Runs playlist jobs as an IntentService. LOAD, EXPAND and SAVE intents are handled one at a time
 * on a worker thread. A CANCEL intent is caught in onStartCommand on the main thread, so it can
 * flag a job that is already running. The jobs share the static current playlist, which LOAD and
 * EXPAND replace and SAVE writes to a private file. Each step records its status both in a field
 * and in a private preferences file, so other components can poll it through the static helpers,
 * and each outcome is announced by a broadcast.
 */
package com.galdero.musicsad;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio35221_PlaylistManager
extends IntentService {
    private static final String PLAYLIST_MGR_PREF_FILE_NAME = "com.galdero.musicsad.Audio35221.PlaylistManager";
    private static final String PREF_KEY_PLAYLIST_STATUS = "STATUS";
    /**
     * Static so the playlist outlives this service instance and can be read through
     * getCurrentPlaylist; LOAD and EXPAND replace it before broadcasting.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Set only by a CANCEL in onStartCommand and never cleared in this class, so it stays true for
     * the rest of this instance.
     */
    private volatile boolean cancelled = false;
    /**
     * These volatile fields are written on the worker thread and read or cancelled from the main
     * thread in onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio35221_PlaylistManager() {
        super("Audio35221_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null when the file is missing, unreadable or stale, or when the store failed or was
     * cancelled. Missing, unreadable, failed and stale each record their own status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        this.playlistStore = new Playlist.PlaylistStore();
        try {
            Playlist playlist = null;
            long curTimeMillis = System.currentTimeMillis();
            this.playlistStore.load(this, filename);
            boolean exceedsMaxAge = true;
            // A cancelled load records no status here, so the caller can report CANCELLED_LOADING
            // instead.
            boolean loadFailed = this.playlistStore.isCancelled() || this.playlistStore.state == Playlist.PlaylistStore.StoreState.FAILED;
            if (!loadFailed) {
                long age = curTimeMillis - this.playlistStore.timestamp;
                // A non-positive max age turns off the age check, and a negative age, from a
                // timestamp later than now, counts as stale. Example: with a max age of one day
                // (86,400,000 ms), a file saved 3,600,000 ms ago is fresh.
                if (maxAgeMillisecs <= 0L || age >= 0L && age <= maxAgeMillisecs) {
                    exceedsMaxAge = false;
                }
                if (exceedsMaxAge) {
                    this.updateStatus(PlaylistStatus.STALE);
                } else {
                    playlist = new Playlist(this.playlistStore);
                    this.updateStatus(PlaylistStatus.FRESH);
                }
            } else if (!this.playlistStore.isCancelled()) {
                this.updateStatus(PlaylistStatus.ERROR_LOADING);
            }
            return playlist;
        }
        catch (FileNotFoundException e) {
            // This catch must precede the IOException one, its superclass, for NOT_FOUND to be
            // recorded.
            this.updateStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            this.updateStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    /**
     * Reads the persisted status so callers without a service instance can check progress. With no
     * stored value it returns UNKNOWN, and valueOf throws if the stored text is not a constant
     * name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MGR_PREF_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_KEY_PLAYLIST_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty file name, skips the write and falls through to
        // ERROR_SAVING with an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.updateStatus(PlaylistStatus.SAVING);
            this.playlistStore = new Playlist.PlaylistStore(playlist);
            try {
                Playlist.PlaylistStore store = this.playlistStore;
                // The store state tracks the write: RUNNING during it, COMPLETED after, and FAILED
                // on an IOException, which is rethrown to the outer catch.
                store.state = Playlist.PlaylistStore.StoreState.RUNNING;
                DataOutputStream out = null;
                try {
                    // Private mode writes the file in app storage and replaces any existing file
                    // of that name.
                    out = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(filename, Context.MODE_PRIVATE)));
                    store.save(out);
                    store.state = Playlist.PlaylistStore.StoreState.COMPLETED;
                }
                catch (IOException e) {
                    store.state = Playlist.PlaylistStore.StoreState.FAILED;
                    throw e;
                }
                finally {
                    // This runs after a failure too. An IOException from flush or close also
                    // reaches the outer catch; close runs even when flush throws.
                    if (out != null) {
                        try {
                            out.flush();
                        } finally {
                            out.close();
                        }
                    }
                }
                // Reached only when the write, flush and close all succeed; the broadcast names
                // the saved file.
                this.updateStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.galdero.musicsad.Audio35221.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.galdero.musicsad.PlaylistManager.extra.FILENAME", filename);
                this.sendBroadcast(intent);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.updateStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * Sets the in-memory status, which error broadcasts read, and saves it with commit, which
     * writes synchronously, so a readStatus right after sees the new value.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences(PLAYLIST_MGR_PREF_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_PLAYLIST_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Error broadcasts always carry the current status name; file name and playlist id are added
     * only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.galdero.musicsad.Audio35221.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galdero.musicsad.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.galdero.musicsad.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.galdero.musicsad.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.sendBroadcast(intent);
    }

    /**
     * The three checks read the persisted status, so they reflect the last status any instance
     * recorded.
     */
    static boolean isExpanding(ContextWrapper context) {
        return Audio35221_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio35221_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio35221_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Cancel a store operation that is still running, unless a save is in progress
        if (this.status != PlaylistStatus.SAVING && this.playlistStore != null
                && (this.playlistStore.state == Playlist.PlaylistStore.StoreState.PENDING
                || this.playlistStore.state == Playlist.PlaylistStore.StoreState.RUNNING)) {
            this.playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }
        if (this.playlistExpander != null
                && (this.playlistExpander.state == Playlist.PlaylistExpander.ExpandState.PENDING
                || this.playlistExpander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if ("com.galdero.musicsad.Audio35221.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is recorded before validation so pollers see the job start; a missing or
            // empty file name then ends it as ERROR_LOADING.
            this.updateStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.galdero.musicsad.PlaylistManager.extra.FILENAME");
            // Defaults to one day when the extra is absent.
            long maxAgeMillisecs = intent.getLongExtra("com.galdero.musicsad.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
                this.updateStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            Playlist loadedPlaylist = this.loadPlaylist(filename, maxAgeMillisecs);
            // A cancel counts whether it came through the flag, the store or the expander, and it
            // takes priority over any loaded result.
            boolean cancelled = this.cancelled || this.playlistStore != null && this.playlistStore.isCancelled() || this.playlistExpander != null && this.playlistExpander.isCancelled();
            if (cancelled) {
                this.updateStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            if (loadedPlaylist != null) {
                Intent resultIntent = new Intent();
                resultIntent.setAction("com.galdero.musicsad.Audio35221.PlaylistManager.broadcast.PLAYLIST_LOADED");
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The static playlist is replaced before the broadcast so receivers calling
                // getCurrentPlaylist get the new one.
                Audio35221_PlaylistManager.setCurrentPlaylist(loadedPlaylist);
                resultIntent.putExtra("com.galdero.musicsad.PlaylistManager.extra.FILENAME", filename);
                this.sendBroadcast(resultIntent);
            } else {
                Intent resultIntent = new Intent();
                resultIntent.setAction("com.galdero.musicsad.Audio35221.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers why nothing loaded: STALE, NOT_FOUND or
                // ERROR_LOADING, as set by loadPlaylist.
                resultIntent.putExtra("com.galdero.musicsad.PlaylistManager.extra.STATUS", this.status.name());
                resultIntent.putExtra("com.galdero.musicsad.PlaylistManager.extra.FILENAME", filename);
                this.sendBroadcast(resultIntent);
            }
        } else if ("com.galdero.musicsad.Audio35221.PlaylistManager.action.EXPAND".equals(action)) {
            this.updateStatus(PlaylistStatus.EXPANDING);
            Playlist thePlaylist = Audio35221_PlaylistManager.getCurrentPlaylist();
            if (thePlaylist != null) {
                // Captured up front so error broadcasts can name the playlist even when expansion
                // yields nothing.
                String playlistId = thePlaylist.id;
                // The resource ids default to 0, which is not a valid resource id, so callers must
                // supply all four arrays.
                int filesResId = intent.getIntExtra("com.galdero.musicsad.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.galdero.musicsad.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.galdero.musicsad.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.galdero.musicsad.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.galdero.musicsad.PlaylistManager.extra.FILENAME");
                boolean save = false;
                // A null file name also passes this test and reads the flag; savePlaylist then
                // rejects the name and reports ERROR_SAVING.
                if (!"".equals(filename)) {
                    save = intent.getBooleanExtra("com.galdero.musicsad.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }
                Playlist expandedPlaylist = null;
                // A cancel that came first skips the expand and is reported once, below.
                if (!this.cancelled) {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        // The expander starts from the current playlist's id and source, copies
                        // its options, tags, metadata and extras, and builds tracks from the four
                        // arrays.
                        this.playlistExpander = new Playlist.PlaylistExpander(thePlaylist.id, thePlaylist.source);
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        this.playlistExpander.options = thePlaylist.options;
                        this.playlistExpander.tags = thePlaylist.tags;
                        this.playlistExpander.metadata = thePlaylist.metadata;
                        this.playlistExpander.extras = thePlaylist.extras;
                        expandedPlaylist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).getResult();
                    }
                }
                // Cancellation wins over any result and is reported with the playlist id but no
                // file name.
                boolean expansionCancelled = this.cancelled || this.playlistExpander != null && this.playlistExpander.isCancelled();
                if (expansionCancelled) {
                    this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    this.updateStatus(PlaylistStatus.EXPANDED);
                    Intent resultIntent = new Intent();
                    resultIntent.setAction("com.galdero.musicsad.Audio35221.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    Audio35221_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                    resultIntent.putExtra("com.galdero.musicsad.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    this.sendBroadcast(resultIntent);
                    // Saving runs after the EXPANDED broadcast, so receivers get PLAYLIST_SAVED or
                    // an error as a second broadcast.
                    if (save) {
                        this.savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
            } else {
                // With no current playlist there is nothing to expand, so the error carries
                // neither id nor file name.
                this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
            }
        } else if ("com.galdero.musicsad.Audio35221.PlaylistManager.action.SAVE".equals(action)) {
            // savePlaylist records SAVING again and checks the playlist and file name itself.
            this.updateStatus(PlaylistStatus.SAVING);
            this.savePlaylist(Audio35221_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra("com.galdero.musicsad.PlaylistManager.extra.FILENAME"));
        } else if ("com.galdero.musicsad.Audio35221.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancel requests are handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL reaches
        // a job already running on the worker. The CANCEL intent is still queued by super and then
        // ignored by onHandleIntent.
        if (intent != null && "com.galdero.musicsad.Audio35221.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistStore != null) {
                this.playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            // The store and expander are flagged before the stop request, so the running job can
            // see the cancel and report it.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
