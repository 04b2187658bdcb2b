/*
 * Tests the track-info flow against the local audio host that is started before each launch.
 * Picking a track from the context menu starts a lookup (held in activity.trackInfoTask) behind a
 * progress dialog with id 3, and its result is shown in dialog 2 with title, stream-status and
 * description texts. Device.await polls for each asynchronous outcome, and helpers find dialogs
 * through the Robolectric shadow of the current activity. Some tests give the activity a private
 * playlist copy and point a track at a port that refuses connections or never answers, to check
 * the fallback and cancel paths. The last test calls the ID3 tag reader and the stream-status page
 * parser directly on fixed input.
 */
package com.galdero.musicsad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private Device device;
    /**
     * Kept so a test can recreate the activity; after that, activity must be reassigned, because
     * every helper reads dialogs and fields from the current instance.
     */
    private ActivityController<Audio35221> controller;
    private Audio35221 activity;

    @Before
    public void launch() {
        Device.startAudioHost();
        device = new Device();
        controller = device.launch();
        activity = controller.get();
    }

    private void choose(int track) {
        // The item id is the track's index in the playlist (0 asset, 1 remote, 2 live), and the
        // tests rely on group 6 sending the selection to the track-info lookup.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
    }

    private Dialog info(int track) {
        choose(track);
        return info();
    }

    private Dialog info() {
        // Fails the test if dialog 2 never appears or never shows within Device.await's wait, and
        // only then returns it.
        assertTrue(device.await(() -> shadowOf(activity).getDialogById(2) != null
                && shadowOf(activity).getDialogById(2).isShowing()));
        return shadowOf(activity).getDialogById(2);
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden view gives null, so a test can assert that a whole section was left out, as the
        // silent-server test does for the stream-status text.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Gives the activity a copy of its playlist (the loaded one is shared across tests). */
    private Playlist playlist() throws Exception {
        Field field = Audio35221.class.getDeclaredField("playlist");
        field.setAccessible(true);
        Playlist copy = new Playlist();
        for (AudioItem item : ((Playlist) field.get(activity)).items) {
            // New AudioItem objects, not just a new list, so that a test changing a url edits only
            // the copy and not the items shared with later tests.
            copy.items.add(new AudioItem(item.title, item.description, item.url, item.playerType));
        }
        field.set(activity, copy);
        return copy;
    }

    @Test
    public void liveStreamShowsItsSongAndListeners() {
        Dialog dialog = info(2);
        // The title text is the track's own title, a blank line, then the song the stream reports,
        // here the host's LIVE_SONG.
        assertEquals("Live Stream\n\nLive Loop Song", text(dialog, R.id.title_text));
        // Listener counts are matched as any numbers because the host counts open connections,
        // which vary with earlier tests; the limit of 100 and the rate of 128 come from the host's
        // constants.
        assertTrue(text(dialog, R.id.shoutcast_text), text(dialog, R.id.shoutcast_text).matches(
                "Online\nListeners: \\d+ \\(\\d+ unique\\)\nPeak listeners: \\d+\nMax listeners: 100\nBitrate: 128 kbps"));
        assertEquals("The audio host's looping live stream", text(dialog, R.id.description_text));
    }

    @Test
    public void assetTrackShowsItsId3Title() {
        assertEquals("Asset Track\n\nAsset Track Tag", text(info(0), R.id.title_text));
    }

    @Test
    public void rotatingDuringAnAssetLookupWhileTheStoredListLoadsShowsTheInfo() {
        // The stored list must read SAVED before the pick, so the lookup is running when
        // recreate() rebuilds the activity, and the new instance must still show the result.
        assertTrue(device.await(() -> Audio35221_PlaylistManager.readStatus(activity) == PlaylistStatus.SAVED));
        choose(0);
        activity = controller.recreate().get();
        // A device restores the progress dialog it saved; Robolectric leaves that to the test.
        activity.showDialog(3);
        assertEquals("Asset Track\n\nAsset Track Tag", text(info(), R.id.title_text));
    }

    @Test
    public void remoteTrackShowsItsId3Title() {
        assertEquals("Remote Track\n\nRemote Track Tag", text(info(1), R.id.title_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        AsyncTask<?, ?, ?> task;
        Dialog progress;
        // A listening socket that never accepts holds the lookup until it is closed.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // Port 0 picks a free port; with nothing accepting, the lookup's connection stays
            // pending until the socket is closed at the end of the try block.
            playlist().items.get(2).url = "http://127.0.0.1:" + silent.getLocalPort() + "/live";
            choose(2);
            // The task is read before cancelling, so it can still be checked after the dialog and
            // lookup have ended.
            task = activity.trackInfoTask;
            progress = ShadowDialog.getLatestDialog();
            assertTrue(progress instanceof ProgressDialog && progress.isShowing());
            progress.cancel();
            assertTrue(device.await(() -> task.isCancelled()));
        }
        // Closing the socket frees the pending request, so the cancelled task can finish; after
        // that no info dialog may exist and the activity must not count itself as showing one.
        assertTrue(device.await(() -> task.getStatus() == AsyncTask.Status.FINISHED));
        assertFalse(progress.isShowing());
        assertNull(shadowOf(activity).getDialogById(2));
        assertFalse(activity.showingTrackInfo);
    }

    @Test
    public void missingAssetFileShowsItsToast() throws Exception {
        // A folder that does not exist makes the asset for track 0 unreadable, so the lookup
        // reports it in a toast and no progress dialog is left behind.
        playlist().folder = "nowhere";
        choose(0);
        assertTrue(device.await(() -> ShadowToast.getLatestToast() != null));
        assertEquals("Can't identify track1.mp3: the asset file is missing", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getDialogById(3));
    }

    @Test
    public void silentServerStillShowsTheTracksOwnTitleAndDescription() throws Exception {
        int port;
        // Binding and closing a socket yields a port with nothing listening, so the connection is
        // refused at once instead of hanging like the cancel test.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        playlist().items.get(2).url = "http://127.0.0.1:" + port + "/live";
        Dialog dialog = info(2);
        assertEquals("Live Stream", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        assertEquals("The audio host's looping live stream", text(dialog, R.id.description_text));
    }

    @Test
    public void id3TitlesAndShoutcastPages() throws Exception {
        // v2.4, extended header, data length indicator, UTF-16 with BOM
        byte[] v24 = {'I', 'D', '3', 4, 0, 0x40, 0, 0, 0, 29, 0, 0, 0, 6, 1, 0,
                'T', 'I', 'T', '2', 0, 0, 0, 13, 0, 1, 0, 0, 0, 8, 1, (byte) 0xFF, (byte) 0xFE, 'A', 0, 'b', 0, 0, 0};
        assertEquals("Ab", TrackInfoTask.readId3Title(new ByteArrayInputStream(v24)).getTitle());
        // Each tag is parsed from a stream with nothing after it, so the reader must stop at the
        // tag end without needing audio frames.
        byte[] v22 = {'I', 'D', '3', 2, 0, 0, 0, 0, 0, 10, 'T', 'T', '2', 0, 0, 4, 0, 'X', 'y', 'z'};
        assertEquals("Xyz", TrackInfoTask.readId3Title(new ByteArrayInputStream(v22)).getTitle());
        // The only served path is /7.html, so the lookUp call on a URL ending in "/;" passes only
        // if it fetches that page from the same host and port.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        byte[] page = "<html><body>3,1,5,50,4,64,Artist - Song, Part 2, Live</body></html>".getBytes();
        server.createContext("/7.html", ex -> {
            ex.sendResponseHeaders(200, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        server.start();
        try {
            StreamMetadata m = new ShoutcastLookupTask(null).lookUp("http://127.0.0.1:" + server.getAddress().getPort() + "/;");
            assertEquals("Artist - Song, Part 2, Live", m.getTitle());
            // Worked from the page "3,1,5,50,4,64,...": current 3, online 1, peak 5, max 50,
            // unique 4, bitrate 64, and everything after the sixth comma stays the title, commas
            // included.
            assertEquals(List.of(1, 3, 4, 5, 50, 64), List.of(m.online, m.currentListeners, m.uniqueListeners,
                    m.peakListeners, m.maxListeners, m.bitrate));
        } finally {
            // Stopped in finally so the server's port and threads are freed even when an assertion
            // fails.
            server.stop(0);
        }
    }
}
