/*
 * Checks the playlist manager service, which loads, expands and saves the app's list; each outcome
 * is read from readStatus and from the broadcasts the app sent. Some tests go through a launched
 * activity on a Device, which delivers the intents the app starts to the manager. Others build the
 * manager and call onStartCommand and onHandleIntent directly. The list's file in the app's files
 * directory is written or deleted to choose each path, and the static current playlist is shared
 * between tests, so setUp clears it.
 */
package com.galdero.musicsad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.MenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefixes for the manager's names: actions are MGR + "action." + name, broadcasts MGR +
     * "broadcast." + name, and extras EXTRA + name.
     */
    private static final String MGR = "com.galdero.musicsad.Audio35221.PlaylistManager.";
    private static final String EXTRA = "com.galdero.musicsad.PlaylistManager.extra.";
    private static final String FILE = "Audio35221_playlist.json";
    private static final List<String> TRACKS = List.of("Asset Track", "Remote Track", "Live Stream");
    private Device device;
    private Application app;

    @Before
    public void setUp() {
        device = new Device();
        app = device.app;
        // Clearing it also leaves SAVE in errorsAreReportedInTheStatusAndBroadcast without a list
        // to save.
        Audio35221_PlaylistManager.setCurrentPlaylist(null);
    }

    private PlaylistStatus status() {
        return Audio35221_PlaylistManager.readStatus(app);
    }

    private File file() {
        return new File(app.getFilesDir(), FILE);
    }

    private void store(String text) throws Exception {
        try (FileOutputStream out = app.openFileOutput(FILE, 0)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Writes a stored list of one item with this timestamp. The current time counts as fresh, and
     * a day plus a minute ago counts as stale.
     */
    private void store(long timestamp, String title) throws Exception {
        store("{\"timestamp\":" + timestamp + ",\"items\":[{\"title\":\"" + title + "\",\"url\":\"track1.mp3\"}]}");
    }

    /** The last broadcast of the manager with this name, null when none went out. */
    private Intent sent(String name) {
        // found is overwritten on every match, so the latest matching broadcast wins.
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            found = (MGR + "broadcast." + name).equals(intent.getAction()) ? intent : found;
        }
        return found;
    }

    private String sentStatus(String name) {
        return sent(name) == null ? null : sent(name).getStringExtra(EXTRA + "STATUS");
    }

    private static Playlist shown(Audio35221 activity) {
        return ((PlaylistAdapter) activity.recyclerView.getAdapter()).playlist;
    }

    private static List<String> titles(Audio35221 activity) {
        return shown(activity).items.stream().map(item -> item.title).collect(Collectors.toList());
    }

    private Intent request(String action, String filename) {
        Intent intent = new Intent(MGR + "action." + action, null, app, Audio35221_PlaylistManager.class);
        return filename == null ? intent : intent.putExtra(EXTRA + "FILENAME", filename);
    }

    @Test
    public void firstStartExpandsShowsAndSavesTheList() {
        // With no file, loading fails as NOT_FOUND, the tracks from the resources are expanded
        // into the list, and the list is saved.
        Audio35221 activity = device.launch().get();
        assertTrue(device.await(() -> status() == PlaylistStatus.SAVED));
        assertEquals("NOT_FOUND", sentStatus("PLAYLIST_NOT_LOADED"));
        assertNotNull(sent("PLAYLIST_EXPANDED"));
        assertEquals(TRACKS, titles(activity));
        assertTrue(file().exists());
    }

    @Test
    public void nextStartShowsTheFreshListWithTheUsersModes() throws Exception {
        store(System.currentTimeMillis(), "Stored Track");
        // When a stored list is loaded, the modes are read from this preferences file.
        app.getSharedPreferences("com.example.musicsad.AudioActivity", 0).edit()
                .putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ALL_TRACKS").commit();
        Audio35221 activity = device.launch().get();
        assertNotNull(sent("PLAYLIST_LOADED"));
        assertNull(sent("PLAYLIST_EXPANDED"));
        assertEquals(List.of("Stored Track"), titles(activity));
        assertEquals(Playlist.PlaylistMode.SHUFFLE, shown(activity).playlistMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, shown(activity).repeatMode);
    }

    @Test
    public void aListOlderThanADayIsExpandedAgain() throws Exception {
        // 86400000 ms is 24 h; the extra 60000 ms keeps the list past that limit however long the
        // test takes.
        store(System.currentTimeMillis() - 86400000L - 60000L, "Old Track");
        Audio35221 activity = device.launch().get();
        assertTrue(device.await(() -> status() == PlaylistStatus.SAVED));
        assertEquals("STALE", sentStatus("PLAYLIST_NOT_LOADED"));
        assertEquals(TRACKS, titles(activity));
    }

    @Test
    public void refreshSavesThePositionAndExpandsShowingProgress() {
        Audio35221 activity = device.launch().get();
        assertTrue(device.await(() -> status() == PlaylistStatus.SAVED));
        // refresh must reset the saved list position to 0 and show a progress action view on the
        // refresh item until expanding ends.
        activity.getPreferences(0).edit().putInt("listIndex", 2).commit();
        MenuItem refresh = activity.toolbar.getMenu().findItem(R.id.refresh);
        // Cleared so that the expanded broadcast checked below comes from the refresh rather than
        // from the launch.
        shadowOf(app).clearBroadcastIntents();
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
        assertEquals(0, activity.getPreferences(0).getInt("listIndex", -1));
        assertNotNull(refresh.getActionView());
        assertTrue(device.await(() -> refresh.getActionView() == null && status() == PlaylistStatus.SAVED));
        assertNotNull(sent("PLAYLIST_EXPANDED"));
    }

    @Test
    public void stopSavesTheListAndRestartReloadsIt() {
        ActivityController<Audio35221> controller = device.launch();
        assertTrue(device.await(() -> status() == PlaylistStatus.SAVED));
        // With the file deleted, its return shows that stopping the activity saves the list again.
        assertTrue(file().delete());
        controller.pause().stop();
        assertTrue(device.await(() -> file().exists() && status() == PlaylistStatus.SAVED));
        shadowOf(app).clearBroadcastIntents();
        controller.restart();
        assertTrue(device.await(() -> sent("PLAYLIST_LOADED") != null));
        assertEquals(TRACKS, titles(controller.get()));
    }

    @Test
    public void cancelStopsALoadAndAnExpand() throws Exception {
        store(System.currentTimeMillis(), "Stored Track");
        Audio35221_PlaylistManager manager = Robolectric.buildService(Audio35221_PlaylistManager.class).create().get();
        // One CANCEL makes both the following LOAD and EXPAND stop; each ends with its own
        // cancelled status and a single ERROR broadcast.
        manager.onStartCommand(request("CANCEL", null), 0, 1);
        manager.onHandleIntent(request("LOAD", FILE));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertEquals("CANCELLED_LOADING", sentStatus("ERROR"));
        assertNull(Audio35221_PlaylistManager.getCurrentPlaylist());
        // Expanding needs a current playlist. The broadcasts are cleared so that the count of 1
        // covers the expand alone.
        Audio35221_PlaylistManager.setCurrentPlaylist(new Playlist());
        shadowOf(app).clearBroadcastIntents();
        manager.onHandleIntent(request("EXPAND", FILE).putExtra(EXTRA + "FILES_RES_ID", R.array.Audio35221_track_files));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
        assertEquals("CANCELLED_EXPANDING", sentStatus("ERROR"));
    }

    @Test
    public void errorsAreReportedInTheStatusAndBroadcast() throws Exception {
        Audio35221_PlaylistManager manager = Robolectric.buildService(Audio35221_PlaylistManager.class).create().get();
        // LOAD without a filename, EXPAND without a track resource id and SAVE with no current
        // playlist each fail with their own status and an ERROR broadcast.
        manager.onHandleIntent(request("LOAD", null));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        assertEquals("ERROR_LOADING", sentStatus("ERROR"));
        manager.onHandleIntent(request("EXPAND", FILE));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        assertEquals("ERROR_EXPANDING", sentStatus("ERROR"));
        manager.onHandleIntent(request("SAVE", FILE));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        assertEquals("ERROR_SAVING", sentStatus("ERROR"));
        // A file that cannot be parsed also gives ERROR_LOADING, but it is broadcast as
        // PLAYLIST_NOT_LOADED. That makes four broadcasts in all, one per request.
        store("not a playlist");
        manager.onHandleIntent(request("LOAD", FILE));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        assertEquals("ERROR_LOADING", sentStatus("PLAYLIST_NOT_LOADED"));
        assertNull(Audio35221_PlaylistManager.getCurrentPlaylist());
        assertEquals(4, shadowOf(app).getBroadcastIntents().size());
    }
}
