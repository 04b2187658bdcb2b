/*
 * Checks setting a list track as ringtone, notification or alarm sound through the row's context
 * menu. choose() selects an item whose group gives the sound type and whose id gives the row. The
 * activity may then refuse with a toast, show a dialog, ask for a permission or a settings screen,
 * or start SetRingtoneService. requests() collects the started service intents, and one test runs
 * the service on them itself to check the written file, the broadcast and the default sound. setUp
 * leaves storage mounted and its permission granted, and tests undo this to reach the other paths.
 */
package com.galdero.musicsad;

import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private Device device;
    private Audio35221 activity;

    @Before
    public void launch() {
        device = new Device();
        activity = device.launch().get();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(device.app).grantPermissions(STORAGE);
    }

    /**
     * The cases below pair group 1 with the ringtone, 2 with the notification and 3 with the
     * alarm. Only the main looper is idled here, not device.await, because await would hand the
     * started service intents to the services itself and leave none for requests().
     */
    private void choose(int group, int track) {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Checks that the latest dialog shows this message string, then presses its positive button.
     */
    private void clickOk(int message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The SetRingtoneService requests started since the last call, taken here so that each test runs them itself. */
    private List<Intent> requests() {
        // Drains every started service intent and keeps only the SetRingtoneService ones, so each
        // call sees just what started since the previous call.
        List<Intent> out = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(device.app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
                out.add(intent);
            }
        }
        return out;
    }

    private List<Integer> typesSet() {
        List<Integer> types = new ArrayList<>();
        for (Intent intent : requests()) {
            types.add(intent.getIntExtra(SetRingtoneService.RINGTONE_TYPE, -1));
        }
        return types;
    }

    /**
     * With the write-settings app op refused, choosing a sound sends the user to the settings
     * screen first.
     */
    private void allowWriteSettings(boolean allowed) {
        shadowOf(device.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), device.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void setsTheTrackAsEachSoundType() throws Exception {
        // The remote track is fetched over HTTP, so its host must be running.
        Device.startAudioHost();
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class).create().get();
        ShadowContentResolver store = shadowOf(device.app.getContentResolver());
        // Each case is {group, row, expected type}; the last case sets the remote track and the
        // others the asset track.
        int[][] cases = {{1, 0, TYPE_RINGTONE}, {2, 0, TYPE_NOTIFICATION}, {3, 0, TYPE_ALARM}, {1, 1, TYPE_RINGTONE}};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        for (int n = 0; n < cases.length; n++) {
            int[] c = cases[n];
            // The test expects the n-th insert of this run to get id n + 1, and registers a stream
            // on that URI to catch the bytes written.
            Uri sound = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + (n + 1));
            ByteArrayOutputStream copy = new ByteArrayOutputStream();
            store.registerOutputStream(sound, copy);
            choose(c[0], c[1]);
            List<Intent> started = requests();
            assertEquals(1, started.size());
            // Running the service here writes the file, broadcasts RINGTONE_SET with the type, and
            // makes the URI the default for that type.
            service.onHandleIntent(started.get(0));
            List<Intent> broadcasts = shadowOf(device.app).getBroadcastIntents();
            Intent done = broadcasts.get(broadcasts.size() - 1);
            assertEquals(SetRingtoneService.RINGTONE_SET, done.getAction());
            assertEquals(c[2], done.getIntExtra(SetRingtoneService.RINGTONE_TYPE, -1));
            assertEquals(sound, RingtoneManager.getActualDefaultRingtoneUri(device.app, c[2]));
            // The folder follows the group: group − 1 indexes folders.
            assertEquals(folders[c[0] - 1], store.getInsertStatements().get(n).getContentValues()
                    .getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            String file = activity.getResources().getStringArray(R.array.Audio35221_track_files)[c[1]];
            // The written bytes must equal the source: the asset for row 0 and the hosted file for
            // row 1.
            try (InputStream in = c[1] == 0 ? device.app.getAssets().open(file) : new URL(file).openStream()) {
                assertArrayEquals(in.readAllBytes(), copy.toByteArray());
            }
        }
    }

    @Test
    public void writeSettingsScreenFirstThenTheRequestResumesOrIsDropped() {
        // Without the app op, choosing a sound shows a dialog. OK opens the settings screen for
        // this package with request code 50, and nothing starts yet.
        allowWriteSettings(false);
        choose(2, 0);
        clickOk(R.string.write_settings_permission_request);
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(50, opened.requestCode);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, opened.intent.getAction());
        assertEquals(Uri.parse("package:com.galdero.musicsad"), opened.intent.getData());
        assertTrue(requests().isEmpty());
        // A cancelled result drops the pending request, so a later OK starts nothing even with the
        // op allowed. In the second attempt the op is allowed before the OK result, so the alarm
        // request starts.
        activity.onActivityResult(50, Activity.RESULT_CANCELED, null);
        allowWriteSettings(true);
        activity.onActivityResult(50, Activity.RESULT_OK, null);
        assertEquals(List.of(), typesSet());
        allowWriteSettings(false);
        choose(3, 0);
        clickOk(R.string.write_settings_permission_request);
        allowWriteSettings(true);
        activity.onActivityResult(50, Activity.RESULT_OK, null);
        assertEquals(List.of(TYPE_ALARM), typesSet());
    }

    /** Answers the permission request the way the system does, through the activity's result. */
    private void answer(int result) {
        // Feeds the granted or denied result back to the permission request that the activity
        // started.
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
    }

    @Test
    public void storagePermissionIsAskedWithAndWithoutItsRationale() {
        // With storage denied and no rationale due, the permission is asked for at once with
        // request code 3. A denial starts nothing; a grant starts the alarm request.
        shadowOf(device.app).denyPermissions(STORAGE);
        String[] asked = {STORAGE};
        choose(3, 0);
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(asked, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        answer(PackageManager.PERMISSION_DENIED);
        assertEquals(List.of(), typesSet());
        choose(3, 0);
        answer(PackageManager.PERMISSION_GRANTED);
        assertEquals(List.of(TYPE_ALARM), typesSet());
        // With a rationale due, a dialog comes first, and the permission request, with code 1,
        // follows its OK. The granted request carries the ringtone type and the row's item.
        shadowOf(device.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        choose(1, 1);
        assertTrue(requests().isEmpty());
        clickOk(R.string.file_save_permission_request);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        answer(PackageManager.PERMISSION_GRANTED);
        List<Intent> started = requests();
        assertEquals(TYPE_RINGTONE, started.get(0).getIntExtra(SetRingtoneService.RINGTONE_TYPE, -1));
        assertEquals("Remote Track", started.get(0).<AudioItem>getParcelableExtra(SetRingtoneService.AUDIO_ITEM).title);
    }

    private List<Integer> menuGroups() {
        // Builds row 0's context menu and lists its group ids, which shows which sound types are
        // offered.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.recyclerView.getChildAt(0).createContextMenu(menu);
        List<Integer> groups = new ArrayList<>();
        for (int n = 0; n < menu.size(); n++) {
            groups.add(menu.getItem(n).getGroupId());
        }
        return groups;
    }

    @Test
    public void refusesLiveStreamsRingtonesWithoutAPhoneAndMissingStorage() {
        // Row 2 is a live stream, and setting it as notification sound is refused with a toast.
        choose(2, 2);
        assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());
        assertTrue(menuGroups().contains(1));
        // Without a phone, choosing a ringtone shows a toast, and the ringtone group leaves the
        // menu while the notification group stays.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        choose(1, 0);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertFalse(menuGroups().contains(1));
        assertTrue(menuGroups().contains(2));
        // Unmounted storage refuses the alarm sound before any request starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(3, 0);
        assertEquals("Can't set the alarm sound: there is no external storage", ShadowToast.getTextOfLatestToast());
        assertTrue(requests().isEmpty());
    }
}
