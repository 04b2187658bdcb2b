/*
 * Checks playback end to end under Robolectric. Each test launches the activity on a new Device
 * and acts through button clicks, menu items, row taps, seek-bar changes and advances of the main
 * looper's clock, then checks the views and the AudioService. Every action helper ends with one
 * device.await pass, so the looper idles and the service intents the action started reach the
 * service before any assertion. Steps that need more than one pass, such as the media player
 * becoming ready, go through device.await with a condition. The last test uses Playlist and
 * TimeFormatter directly, without the app.
 */
package com.galdero.musicsad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private Device device;
    private ActivityController<Audio35221> controller;
    private Audio35221 activity;
    private AudioService service;

    /**
     * Builds a new Device, so each call also gets a new AudioService instance.
     * shuffleAndRepeatCycleShowToastsAndOutliveARestart calls it a second time to stand for a
     * fresh start of the app, which replaces all four fields.
     */
    @Before
    public void launch() {
        device = new Device();
        controller = device.launch();
        activity = controller.get();
        service = device.service(AudioService.class);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * await(() -> true) returns after a single pass, because the condition already holds at the
     * first check.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        device.await(() -> true);
    }

    private void menu(int id) {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        device.await(() -> true);
    }

    /**
     * idleFor advances the looper's clock, so time updates and end-of-track events due within
     * millis run; the await pass then delivers whatever those events started.
     */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        device.await(() -> true);
    }

    private void tap(int row) {
        activity.recyclerView.getChildAt(row).performClick();
        device.await(() -> true);
    }

    /**
     * Waits until the service both plays and has this row current, because the tap only starts the
     * service and the media player becomes ready later.
     */
    private void play(int row) {
        tap(row);
        assertTrue(device.await(() -> service.isPlaying() && service.getPlaylist().isCurrent(row)));
    }

    /**
     * Gives the title while playing and otherwise the state's name, so a single string comparison
     * inside await tells which track plays or that none does.
     */
    private String playing() {
        return service.isPlaying() ? service.getCurrentTitle() : service.getState().name();
    }

    @Test
    public void tappingARowPlaysItAndTheTimeMoves() {
        // The media player describes every track as Device.TRACK_MS = 5000 ms long, hence a total
        // of 0:05; each idle(1000) moves the shown time on by one second.
        play(1);
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertEquals("Remote Track", text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_total));
        assertEquals("0:00", text(R.id.time_current));
        idle(1000);
        assertEquals("0:01", text(R.id.time_current));
        idle(1000);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void aTrackThatCannotPlayShowsWhy() {
        // Makes setting the remote track's data source throw, so the tap takes the failure path:
        // the service stops, the title reports the failure and the play button returns.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:8765/track2.mp3"), new IOException("down"));
        tap(1);
        assertTrue(service.isStopped());
        assertEquals("Can't play Remote Track", text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void playFromTheStartThenPauseBlinksTheTimeAndPlayResumes() {
        // With no row chosen, play starts the first row, Asset Track.
        click(R.id.play);
        assertTrue(device.await(() -> "Asset Track".equals(playing())));
        idle(1000);
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        // While paused the current time blinks: it is hidden 500 ms after the pause and shown
        // again at 1000 ms.
        idle(500);
        assertFalse(shown(R.id.time_current));
        idle(500);
        assertTrue(shown(R.id.time_current));
        click(R.id.play);
        assertTrue(device.await(service::isPlaying));
        assertTrue(shown(R.id.pause));
        // Resuming keeps the position reached before the pause, about 1000 ms, rather than
        // starting at zero; one more second then shows 0:02.
        assertTrue(service.getPosition() >= 1000 && service.getPosition() < 1500);
        idle(1000);
        assertEquals("0:02", text(R.id.time_current));
        assertTrue(shown(R.id.time_current));
    }

    @Test
    public void stopFromTheMenu() {
        play(1);
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void nextAndPreviousMoveTheServiceOrTheListsCurrentRow() {
        // The rows are Asset Track, Remote Track and Live Stream. From row 0, next gives row 1,
        // and two prev steps go from 1 to 0 to 2, wrapping round to Live Stream.
        play(0);
        click(R.id.next);
        assertTrue(device.await(() -> "Remote Track".equals(playing())));
        click(R.id.prev);
        click(R.id.prev);
        assertTrue(device.await(() -> "Live Stream".equals(playing())));
        // Another list of the app takes the service.
        Playlist other = new Playlist();
        other.items.add(new AudioItem("Other", "", "http://127.0.0.1:8765/other.mp3", PlayerType.STREAM));
        service.setPlaylist(other);
        Playlist list = ((PlaylistAdapter) activity.recyclerView.getAdapter()).playlist;
        // While the service holds another playlist, next and prev move only the list's current
        // row: from row 2, next wraps to 0, and two prevs go from 0 to 2 to 1. The service keeps
        // playing Live Stream and the other list gets no current row. Play then hands row 1 back
        // to the service.
        click(R.id.next);
        assertEquals(0, list.getCurrentIndex());
        click(R.id.prev);
        click(R.id.prev);
        assertEquals(1, list.getCurrentIndex());
        assertEquals("Live Stream", playing());
        assertEquals(-1, other.getCurrentIndex());
        click(R.id.play);
        assertTrue(device.await(() -> "Remote Track".equals(playing())));
    }

    @Test
    public void theEndOfATrackUnderEachRepeatMode() {
        // Repeat starts OFF: the end of row 0 advances to Remote Track, and the end of the last
        // row stops the service. Each click on the repeat indicator moves the mode OFF, ONE_TRACK,
        // ALL_TRACKS, OFF.
        play(0);
        idle(Device.TRACK_MS);
        assertTrue(device.await(() -> "Remote Track".equals(playing())));
        play(2);
        idle(Device.TRACK_MS);
        assertTrue(device.await(service::isStopped));
        click(R.id.indicator_repeat);
        // Under ONE_TRACK the same track restarts, so the position falls back below 1000 ms.
        play(1);
        idle(Device.TRACK_MS);
        assertTrue(device.await(() -> service.isPlaying() && service.getPosition() < 1000));
        assertEquals("Remote Track", playing());
        click(R.id.indicator_repeat);
        // Under ALL_TRACKS the end of row 2 wraps round to row 0, Asset Track.
        play(2);
        idle(Device.TRACK_MS);
        assertTrue(device.await(() -> "Asset Track".equals(playing())));
        click(R.id.indicator_repeat);
        click(R.id.indicator_shuffle);
        // With shuffle on, the end of a track follows shuffleOrder: order[1] moves to order[2].
        // With repeat off, the end of order[2], the last of the three, stops the service.
        List<Integer> order = service.getPlaylist().shuffleOrder;
        play(order.get(1));
        idle(Device.TRACK_MS);
        assertTrue(device.await(() -> service.isPlaying() && service.getPlaylist().isCurrent(order.get(2))));
        idle(Device.TRACK_MS);
        assertTrue(device.await(service::isStopped));
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        play(1);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Calls the listener as a user drag would, with fromUser true; progress counts
        // milliseconds, so 3000 seeks to 0:03.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        device.await(() -> true);
        assertTrue(service.getPosition() >= 3000 && service.getPosition() < 3500);
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatCycleShowToastsAndOutliveARestart() {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, service.getPlaylistMode());
        // From the default OFF, repeat cycles through ONE_TRACK, ALL_TRACKS and OFF, and each
        // click shows the matching toast.
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int n = 0; n < 3; n++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[n], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[n], service.getRepeatMode());
        }
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        menu(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // The modes must outlive the activity and come back through a new Device and a new service
        // instance. From SHUFFLE and ALL_TRACKS, one click on each indicator turns it off.
        controller.pause().stop().destroy();
        launch();
        assertTrue(device.await(() -> service.getPlaylist() != null));
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheCurrentTrackAndGotoShowsItsToast() {
        play(1);
        menu(R.id.share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Remote Track http://127.0.0.1:8765/track2.mp3", sent.getStringExtra(Intent.EXTRA_TEXT));
        // After stop, share still sends the last track, while goto_current_track reports that
        // there is none.
        menu(R.id.stop);
        menu(R.id.share);
        assertEquals(sent.getStringExtra(Intent.EXTRA_TEXT), shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        menu(R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playOrderAndTimeRules() {
        // A bare Playlist of five items, with no activity or service involved.
        Playlist list = new Playlist();
        for (int n = 0; n < 5; n++) {
            list.items.add(new AudioItem("T" + n, "", "u" + n, PlayerType.STREAM));
        }
        list.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        list.shuffle();
        assertEquals(Set.of(0, 1, 2, 3, 4), new HashSet<>(list.shuffleOrder));
        List<Integer> visited = new ArrayList<>();
        // Starting from no current track, six manual advances visit the whole shuffle order and
        // then wrap to its first entry; previous from that first entry goes back to the last.
        for (int n = 0; n < 6; n++) {
            list.advance(Playlist.AdvanceReason.MANUAL);
            visited.add(list.getCurrentIndex());
        }
        List<Integer> expected = new ArrayList<>(list.shuffleOrder);
        expected.add(list.shuffleOrder.get(0));
        assertEquals(expected, visited);
        list.previous();
        assertEquals(list.shuffleOrder.get(4), (Integer) list.getCurrentIndex());
        Playlist copy = new Playlist();
        copy.items.addAll(list.items);
        // isSameAs compares the items: the same items give true, and one removed gives false.
        assertTrue(copy.isSameAs(list));
        copy.items.remove(0);
        assertFalse(copy.isSameAs(list));
        // 3723000 ms is 3723 s, which is 1 h 2 min 3 s. 600999 ms truncates to 600 s, shown as
        // 10:00 with no hour field.
        assertEquals("1:02:03", TimeFormatter.format(3723000));
        assertEquals("10:00", TimeFormatter.format(600999));
    }
}
