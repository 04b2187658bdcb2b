/*
 * Robolectric tests of the audio cache, driven through the main screen's track context menu and
 * through AudioCacheService intents, against a local audio host started in setUp. setUp waits
 * until the track list is filled and the service has loaded its cache map, then takes the second
 * and third track files as url and live. Tests pick a menu group and track with choose, poll with
 * run until the service state changes, and inspect the broadcasts the shadow application recorded
 * through sent and states. restart cycles the activity and waits until the sync started on
 * reconnecting has finished.
 */
package com.galdero.musicsad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import com.android.internal.view.menu.ContextMenuBuilder;

import audiohost.AudioHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * X prefixes intent extra names; B prefixes the cache service's broadcast actions.
     */
    private static final String X = "com.galdero.musicsad.extra.", B = "com.galdero.musicsad.AudioCache.broadcast.";
    private static final CacheItem.DownloadState DOWNLOADING = CacheItem.DownloadState.DOWNLOADING;
    private Device device;
    private ActivityController<Audio35221> controller;
    private Audio35221 activity;
    private AudioCacheService cache;
    private String url, live;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Device.startAudioHost();
        device = new Device();
        controller = Robolectric.buildActivity(Audio35221.class).setup();
        activity = controller.get();
        // The adapter must hold tracks before track menus can be built or chosen.
        run(() -> activity.recyclerView.getAdapter() != null && activity.recyclerView.getAdapter().getItemCount() > 0);
        cache = device.service(AudioCacheService.class);
        // The cache map loaded on connecting replaces the service's map, so it must be in first.
        run(() -> !cache.loadedFilename.isEmpty());
        // url is the track the tests download to completion; live is used where a download has to
        // still be running when checked, and is then cancelled.
        String[] urls = activity.getResources().getStringArray(R.array.Audio35221_track_files);
        url = urls[1];
        live = urls[2];
    }

    /**
     * Fails the test with "timed out" when device.await gives up on done; it does not return the
     * outcome.
     */
    private void run(BooleanSupplier done) {
        assertTrue("timed out", device.await(done));
    }

    /**
     * The item id is the track index and the group id is the menu choice; as the tests use them,
     * group 11 downloads and plays, 12 downloads, 13 cancels and 19 deletes.
     */
    private void choose(int group, int track) {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    private List<Integer> groups(int track) {
        // onCreateTrackContextMenu fills a real menu builder, so the offered group ids can be read
        // back item by item.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateTrackContextMenu(menu, track);
        List<Integer> groups = new ArrayList<>();
        for (int n = 0; n < menu.size(); n++) {
            groups.add(menu.getItem(n).getGroupId());
        }
        return groups;
    }

    private List<Intent> sent(String action) {
        // A copy: service worker threads add to the recorded list while a test reads it.
        return new ArrayList<>(shadowOf(device.app).getBroadcastIntents()).stream()
                .filter(i -> (B + action).equals(i.getAction())).collect(Collectors.toList());
    }

    /**
     * Each STATUS value broadcast for the given FILE, in sending order.
     */
    private List<String> states(String from) {
        return sent("STATUS_CHANGE").stream().filter(i -> from.equals(i.getStringExtra(X + "FILE")))
                .map(i -> i.getStringExtra(X + "STATUS")).collect(Collectors.toList());
    }

    /**
     * Downloads track 1 through group 12, waits until url is cached, and returns the file at the
     * service's path for it.
     */
    private File download() throws Exception {
        choose(12, 1);
        run(() -> cache.isCached(url));
        return new File(cache.getPath(url));
    }

    private boolean playing() {
        AudioService player = device.service(AudioService.class);
        // Preparing counts as playing, so the check does not wait on the player finishing its
        // preparation.
        return player.getCurrentItem() != null && url.equals(player.getCurrentItem().url)
                && (player.getState() == AudioService.PlaybackState.Playing || player.getState() == AudioService.PlaybackState.Preparing);
    }

    private void restart() throws Exception {
        controller.pause().stop().restart().resume();
        run(() -> true);
        // The CacheSyncTask started on connecting runs first on AsyncTask's serial executor.
        AtomicBoolean synced = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> synced.set(true));
        run(synced::get);
    }

    /**
     * Starts the service directly, with the action name appended to the AudioCache action prefix
     * and the file name as the FILENAME extra.
     */
    private void command(String action, String filename) throws Exception {
        activity.startService(new Intent("com.galdero.musicsad.AudioCache.action." + action, null, activity, AudioCacheService.class)
                .putExtra(X + "FILENAME", filename));
    }

    @Test
    public void downloadFromTheMenuStoresTheServedTrackAndIsKeptOnceTheAppCloses() throws Exception {
        // Status broadcasts come in the order QUEUED, DOWNLOADING, DOWNLOADED, and the stored file
        // is byte for byte what the host serves for this track.
        File file = download();
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), states(url));
        assertArrayEquals(AudioHost.mp3("Remote Track Tag"), Files.readAllBytes(file.toPath()));
        // The screen unbinds the cache service, which the device then ends.
        controller.pause().stop();
        // After destruction the saver broadcasts SAVED, and the map file it wrote must let a
        // brand-new service find url cached.
        cache.onDestroy();
        run(() -> shadowOf(device.app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.galdero.musicsad.AudioCacheSaver.broadcast.SAVED".equals(i.getAction())));
        assertTrue(activity.getFileStreamPath("Audio35221_cache.dat").exists());
        AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
        next.loadCache("Audio35221_cache.dat");
        run(() -> next.isCached(url));
    }

    @Test
    public void downloadAndPlayPlaysTheTrackOnceDownloaded() throws Exception {
        // Group 11 both downloads and starts playing; the DOWNLOADED broadcast carries AUTOPLAY
        // set to true.
        choose(11, 1);
        run(this::playing);
        assertEquals(CacheItem.DownloadState.DOWNLOADED, cache.getState(url));
        assertTrue(sent("DOWNLOADED").get(0).getBooleanExtra(X + "AUTOPLAY", false));
    }

    @Test
    public void askingAgainForACachedTrackAnswersFromTheCacheUntilItsFileIsGone() throws Exception {
        File file = download();
        // With the file present, asking again is answered by an ALREADY_IN_CACHE broadcast naming
        // the cached path.
        choose(11, 1);
        run(this::playing);
        assertEquals(file.getPath(), sent("ALREADY_IN_CACHE").get(0).getStringExtra(X + "TO_PATH"));
        assertTrue(file.delete());
        // Once the file is deleted, the same request downloads afresh: the file reappears and no
        // second ALREADY_IN_CACHE is sent.
        choose(12, 1);
        run(file::exists);
        assertEquals(1, sent("ALREADY_IN_CACHE").size());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        // live is started directly with both flags false, and the test waits until it is really
        // DOWNLOADING before cancelling track 2.
        cache.startDownload(live, false, false);
        run(() -> cache.getState(live) == DOWNLOADING);
        choose(13, 2);
        run(() -> cache.getState(live) == CacheItem.DownloadState.CANCELLED);
        // A cancelled download leaves no partial file behind.
        assertFalse(new File(cache.getPath(live)).exists());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        File file = download();
        choose(19, 1);
        run(() -> !sent("DELETED").isEmpty());
        assertFalse(file.exists());
        assertFalse(cache.isCached(url));
        assertEquals(file.getPath(), sent("DELETED").get(0).getStringExtra(X + "TO_PATH"));
        // A deletion that ends after the service is destroyed is still reported.
        File again = download();
        choose(19, 1);
        cache.onDestroy();
        // Two DELETED broadcasts in all, the second sent after onDestroy.
        run(() -> sent("DELETED").size() == 2);
        assertFalse(again.exists());
    }

    @Test
    public void failedDownloadsEndInError() throws Exception {
        // Broadcasts recorded before this point are counted, so only the two new ERROR intents are
        // checked at the end.
        int errors = sent("ERROR").size();
        // A missing path and an HTML page both count as failures; each must end in ERROR with no
        // file and a non-empty message naming the URL.
        for (String path : List.of("/missing.mp3", "/page.html")) {
            String from = "http://127.0.0.1:8765" + path;
            cache.startDownload(from, false, false);
            run(() -> cache.getState(from) == CacheItem.DownloadState.ERROR);
            assertFalse(new File(cache.getPath(from)).exists());
            Intent error = sent("ERROR").get(sent("ERROR").size() - 1);
            assertEquals(from, error.getStringExtra(X + "FILE"));
            assertTrue(error.getStringExtra(X + "ERROR_MESSAGE").length() > 0);
        }
        assertEquals(errors + 2, sent("ERROR").size());
    }

    @Test
    public void trackMenuOffersCacheChoicesByState() {
        // Track 2 never offers a plain download; track 1 offers download and download-and-play,
        // and cancel or delete appear only once its state is DOWNLOADING or complete.
        assertFalse(groups(2).contains(12));
        assertTrue(groups(1).containsAll(List.of(11, 12)));
        assertFalse(groups(1).contains(13) || groups(1).contains(19));
        cache.setState(url, DOWNLOADING);
        assertTrue(groups(1).contains(13));
        cache.setComplete(url, true);
        assertTrue(groups(1).contains(19));
    }

    @Test
    public void cacheIsSavedAndLoadedByActionAndOnConnecting() throws Exception {
        // u1 is marked complete without any file on disk.
        cache.setComplete("u1", true);
        command("SAVE_CACHE", "Audio35221_cache.dat");
        run(() -> sent("SAVED").size() == 1);
        // Removed from the map but still in the saved file; after reconnecting u1 is not cached,
        // and only the explicit LOAD_CACHE below brings it back from the file.
        cache.removeCached("u1", false);
        restart();
        assertFalse(cache.isCached("u1"));
        command("LOAD_CACHE", "Audio35221_cache.dat");
        run(() -> cache.isCached("u1"));
        cache.setComplete("u2", true);
        command("SAVE_CACHE", "other.dat");
        run(() -> sent("SAVED").size() == 2);
        command("LOAD_CACHE", "other.dat");
        // loadedFilename follows the last file loaded.
        run(() -> "other.dat".equals(cache.loadedFilename));
        cache.setComplete("u3", true);
        // Reconnecting goes back to Audio35221_cache.dat: u2 and u3, added while other.dat was
        // loaded, are gone from the map, yet other.dat on disk holds u3, so that map was written
        // to other.dat before the switch.
        restart();
        run(() -> "Audio35221_cache.dat".equals(cache.loadedFilename));
        assertFalse(cache.contains("u3") || cache.contains("u2"));
        try (DataInputStream in = new DataInputStream(new FileInputStream(activity.getFileStreamPath("other.dat")))) {
            assertTrue(AudioCacheMap.readFrom(in).isCached("u3"));
        }
        cache.setState("u1", CacheItem.DownloadState.READY);
        // The only STATUS_CHANGE sent for u1 is this READY, so marking it complete, saving,
        // loading and removing sent none.
        assertEquals(List.of("READY"), states("u1"));
    }

    @Test
    public void connectingDropsEntriesWhoseFileIsGoneButKeepsRunningDownloads() throws Exception {
        File file = download();
        cache.startDownload(live, false, false);
        run(() -> cache.getState(live) == DOWNLOADING);
        // A reconnect keeps a completed entry whose file exists and leaves the running live
        // download untouched.
        restart();
        assertTrue(cache.contains(url));
        assertEquals(DOWNLOADING, cache.getState(live));
        assertTrue(file.delete());
        // After its file is deleted, the next reconnect drops url from the map.
        restart();
        assertFalse(cache.contains(url));
        // The live download is cancelled and awaited so it does not keep running after the test.
        choose(13, 2);
        run(() -> cache.getState(live) == CacheItem.DownloadState.CANCELLED);
    }
}
