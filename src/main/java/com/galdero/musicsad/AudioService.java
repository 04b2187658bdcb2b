/*
 * Plays one playlist item at a time on a single MediaPlayer, created on first play and reset for
 * each later track. Start commands map to play, pause, resume or stop, and PREV and NEXT move the
 * playlist's current index before playing it. Each state change is copied into the playlist's
 * playbackState and sent in a STATE_CHANGED broadcast, with TRACK_CHANGED and
 * NOW_PLAYING_TEXT_CHANGED sent when a track begins preparing. Preparation is asynchronous:
 * onPrepared starts playback, onCompletion applies the repeat mode, and onError or a bad data
 * source stops with an ERROR broadcast. Bound clients reach the instance through a ServiceBinder.
 */
package com.galdero.musicsad;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * Plays the tracks of a playlist with a MediaPlayer, driven by the PLAY, PAUSE, STOP, PREV and NEXT
 * actions, and reports every change in broadcasts. The activity binds to it to read the state.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Preparing lasts from play() until onPrepared; only Playing and Paused mean the player holds
     * a prepared source.
     */
    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    private static final String ACTION_PLAY = "com.galdero.musicsad.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.galdero.musicsad.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.galdero.musicsad.audio.action.STOP";
    private static final String ACTION_PREV = "com.galdero.musicsad.audio.action.PREV";
    private static final String ACTION_NEXT = "com.galdero.musicsad.audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = "com.galdero.musicsad.extra.TRACK_INDEX";

    /**
     * The track PLAY starts from when neither the intent nor the playlist names one.
     */
    public int startIndex = 0;
    /**
     * Set through setAutoPlay and read only when a playlist is handed over.
     */
    private boolean autoPlay;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Null until the first play; the methods that call it run only in states that play() reaches
     * after creating it.
     */
    private MediaPlayer player;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            // Resumes only when paused and either no track is named or the named index is the
            // playlist's current one holding the same item; e.g. paused on index 2, PLAY with
            // index 2 resumes, while PLAY with index 4 starts track 4.
            boolean pausedHere = state == PlaybackState.Paused && (index == -1
                    || playlist != null && playlist.isCurrent(index) && AudioItem.isSame(playlist.getItem(index), currentItem));
            if (pausedHere) {
                resume();
            } else if (index != -1) {
                play(index);
            } else if (playlist != null) {
                // With no index given, the playlist's current track plays, or startIndex when its
                // current index is -1.
                play(playlist.getCurrentIndex() != -1 ? playlist.getCurrentIndex() : startIndex);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action) && playlist != null) {
            // The playlist moves first, and play() then reads its new current index.
            playlist.previous();
            play(playlist.getCurrentIndex());
        } else if (ACTION_NEXT.equals(action) && playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            play(playlist.getCurrentIndex());
        }
        // Not sticky: a killed service is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the list to play from; a track already playing goes on. With auto play set, the list
     * starts playing at startIndex.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The new playlist takes the service's state, so its playbackState matches before any
        // track starts.
        if (playlist != null) {
            playlist.playbackState = state;
            if (autoPlay) {
                play(startIndex);
            }
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean hasTrack() {
        return state != PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.playerType.isLive();
    }

    /**
     * The last track played, kept after it stops; null before any.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getCurrentTitle() {
        return currentItem != null ? currentItem.title : "";
    }

    private boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public int getPosition() {
        // -1 while preparing or stopped, when the player has no prepared source to ask.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        // Live player types also report -1, as they have no fixed length.
        return isPrepared() && !isStreaming() ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        // Only a prepared player seeks, and POSITION_CHANGED carries the requested millis rather
        // than a position read back.
        if (isPrepared()) {
            player.seekTo(millis);
            send(new Intent("com.galdero.musicsad.broadcast.POSITION_CHANGED")
                    .putExtra("com.galdero.musicsad.extra.SEEK_POSITION", millis));
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    /**
     * Starts preparing track index of the playlist, which becomes its current track.
     */
    private void play(int index) {
        // With no playlist, or when getItem yields null, nothing changes and no broadcast is sent.
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = item;
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        }
        // reset returns a reused player to idle so setDataSource can be called again.
        player.reset();
        try {
            if (item.isAsset()) {
                // Asset urls resolve under the playlist's folder when it is non-empty, e.g. folder
                // "music" and url "a.mp3" open "music/a.mp3".
                String path = playlist.folder.length() > 0
                        ? playlist.folder + "/" + item.url : item.url;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer allows the descriptor to be closed as soon as setDataSource returns.
                fd.close();
            } else {
                player.setDataSource(item.url);
            }
        } catch (Exception e) {
            fail(getString(R.string.unable_to_play, item.title));
            return;
        }
        // State and broadcasts go out before prepareAsync, so listeners see Preparing before
        // onPrepared can report Playing.
        setState(PlaybackState.Preparing);
        send(new Intent("com.galdero.musicsad.broadcast.TRACK_CHANGED"));
        sendNowPlaying(item.title);
        player.prepareAsync();
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        // Called only from onStartCommand when the state is Paused, so the player is already
        // prepared.
        player.start();
        setState(PlaybackState.Playing);
    }

    private void stop() {
        if (state != PlaybackState.Stopped) {
            player.reset();
            setState(PlaybackState.Stopped);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * ONE_TRACK plays the track again, ALL_TRACKS goes on to the next one round the play order,
     * OFF stops after the last one.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Playlist.RepeatMode mode = getRepeatMode();
        // Example with OFF and 5 tracks: finishing play position 4, the last in play order, stops,
        // while any earlier position advances; with no playlist it always stops.
        if (playlist == null || mode == Playlist.RepeatMode.OFF && playlist.getPlayPosition() == playlist.size() - 1) {
            stop();
            return;
        }
        if (mode != Playlist.RepeatMode.ONE_TRACK) {
            // ONE_TRACK skips advancing, so play() restarts the same current index.
            playlist.advance(Playlist.AdvanceReason.MANUAL);
        }
        play(playlist.getCurrentIndex());
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getString(R.string.unable_to_play, getCurrentTitle()));
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void fail(String message) {
        player.reset();
        // Stopped first: the activity clears the title on Stopped, so the message must come after.
        setState(PlaybackState.Stopped);
        send(new Intent("com.galdero.musicsad.broadcast.ERROR")
                .putExtra("com.galdero.musicsad.extra.ERROR_MESSAGE", message));
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        // PLAYER_TYPE is always sent as 0.
        send(new Intent("com.galdero.musicsad.broadcast.STATE_CHANGED")
                .putExtra("com.galdero.musicsad.extra.STATE", newState.name())
                .putExtra("com.galdero.musicsad.extra.PLAYER_TYPE", 0)
                .putExtra("com.galdero.musicsad.extra.CURRENT_ITEM", currentItem));
    }

    private void sendNowPlaying(String text) {
        send(new Intent("com.galdero.musicsad.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.galdero.musicsad.extra.NOW_PLAYING_TEXT", text));
    }

    private void send(Intent intent) {
        // Every broadcast carries the default category, matching receivers that filter on it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }
}
