/*
 * Robolectric tests of the audio screen's track menu actions: setting a track as ringtone,
 * notification or alarm sound, and sharing it. The statically imported helpers drive the row menus
 * and write fixture playlists. launch records each RINGTONE_SET or ERROR broadcast into answers,
 * so a test can count how many requests succeeded. Results are checked through the system's
 * default sound uris, the file MediaStore holds for them, and the shadow content resolver's insert
 * log. Permission tests feed the storage and write-settings answers back through the activity's
 * shadow.
 */
package com.ixveNix;

import static com.ixveNix.AudioScreenSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Setting a track as a sound, and sharing it. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /**
     * Granted or denied per test through the application's shadow.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private Application app;
    /**
     * Each broadcast received after launch, reduced to RINGTONE_SET or ERROR.
     */
    private final List<String> answers = new ArrayList<>();

    @Before
    public void mount() {
        app = RuntimeEnvironment.getApplication();
        // Storage is mounted by default; one test unmounts it to check the refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Launches the audio screen and records the service's answers. */
    private Audio237724 launch() {
        // The receiver is registered after the launch, so answers holds only broadcasts sent from
        // then on.
        Audio237724 activity = Host.launch(Audio237724.class).get();
        IntentFilter filter = new IntentFilter("com.ixveNix.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.ixveNix.SetRingtoneService.ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getAction().replace("com.ixveNix.SetRingtoneService.", ""));
            }
        }, filter);
        return activity;
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSound() throws IOException {
        shadowOf(app).grantPermissions(STORAGE);
        byte[] tone;
        // The asset's bytes are the expected content of each copied sound file.
        try (InputStream in = app.getAssets().open("Audio237724/playlist_13/high_tone.wav")) {
            tone = in.readAllBytes();
        }
        Audio237724 activity = launch();
        int[] menus = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};

        // For each kind of sound in turn: the copy sits in the matching public directory, holds
        // the asset's bytes, and its insert carries that kind's title and flags.
        for (int i = 0; i < 3; i++) {
            // Row 2 is the High Tone track, as the title check shows.
            pick(activity, 2, menus[i]);
            Host.run();
            File copy = soundFile(RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
            assertEquals(dirs[i], copy.getParentFile().getName());
            assertArrayEquals(tone, Files.readAllBytes(copy.toPath()));
            ContentValues values = lastInsert();
            assertEquals("High Tone", values.getAsString(MediaStore.MediaColumns.TITLE));
            for (int f = 0; f < 3; f++) {
                // Only the flag of the kind being set is true; the other two are false.
                assertEquals(f == i, values.getAsBoolean(flags[f]));
            }
        }
        assertEquals(Arrays.asList("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), answers);
    }

    @Test
    public void storagePermissionIsRequestedAndOnlyAGrantSetsTheSound() throws IOException {
        shadowOf(app).denyPermissions(STORAGE);
        Audio237724 activity = launch();

        pick(activity, 0, R.string.audio_context_menu_alarm_sound);
        // With storage denied, choosing a sound requests exactly that one permission.
        assertArrayEquals(new String[] {STORAGE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        answer(activity, PackageManager.PERMISSION_DENIED);
        // A denial sets nothing, so the default alarm uri stays null.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

        pick(activity, 1, R.string.audio_context_menu_notification_sound);
        // The grant is recorded before the answer arrives, so the permission state agrees with the
        // granted result.
        shadowOf(app).grantPermissions(STORAGE);
        answer(activity, PackageManager.PERMISSION_GRANTED);
        File copy = soundFile(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        // Row 1 is the middle tone track.
        assertTrue(copy.getName().startsWith("middle_tone"));
        assertEquals(Arrays.asList("RINGTONE_SET"), answers);

        // With the rationale: Cancel drops the request, OK makes it.
        shadowOf(app).denyPermissions(STORAGE);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        pick(activity, 0, R.string.audio_context_menu_ringtone);
        confirm(R.string.file_save_permission_request, DialogInterface.BUTTON_NEGATIVE);
        // Cancel on the rationale dialog starts no permission request.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        pick(activity, 0, R.string.audio_context_menu_ringtone);
        confirm(R.string.file_save_permission_request, DialogInterface.BUTTON_POSITIVE);
        // The storage request uses request code 1; the write-settings screen uses 50.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(STORAGE);
        answer(activity, PackageManager.PERMISSION_GRANTED);
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);
    }

    @Test
    public void writeSettingsScreenResumesOnlyWithTheGrant() {
        shadowOf(app).grantPermissions(STORAGE);
        // The write-settings op is refused, so setting a sound first asks for that grant.
        writeSettings(AppOpsManager.MODE_ERRORED);
        Audio237724 activity = launch();
        ShadowActivity shadow = shadowOf(activity);

        pick(activity, 2, R.string.audio_context_menu_alarm_sound);
        confirm(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult screen = shadow.getNextStartedActivityForResult();
        // The settings screen is opened for result with request code 50 and targets this package.
        assertEquals(50, screen.requestCode);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, screen.intent.getAction());
        assertEquals("package:com.ixveNix", screen.intent.getDataString());
        // Coming back cancelled without the grant leaves the alarm unset.
        shadow.receiveResult(screen.intent, android.app.Activity.RESULT_CANCELED, null);
        Host.run();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

        pick(activity, 2, R.string.audio_context_menu_alarm_sound);
        confirm(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
        screen = shadow.getNextStartedActivityForResult();
        // The op is allowed before the result is returned, so the grant is in place when the
        // screen resumes.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadow.receiveResult(screen.intent, android.app.Activity.RESULT_OK, null);
        Host.run();
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);
        // Only the second attempt reaches the service, so exactly one success is recorded.
        assertEquals(Arrays.asList("RINGTONE_SET"), answers);
    }

    @Test
    public void refusesLiveStreamsUnmountedStorageAndRingtoneWithoutPhone() throws IOException {
        shadowOf(app).grantPermissions(STORAGE);
        // Row 0 is a live stream and row 1 is an asset.
        savePlaylist(item(AudioItem.TrackType.LIVE_STREAM, "Radio", "http://127.0.0.1/live", null),
                item(AudioItem.TrackType.ASSET, "Low", "low_tone.wav", null));
        Audio237724 activity = launch();
        TelephonyManager phone = activity.getSystemService(TelephonyManager.class);

        pick(activity, 0, R.string.audio_context_menu_notification_sound);
        // A live stream is refused with a toast and never reaches the service.
        assertEquals("A live stream cannot be set as the notification sound", ShadowToast.getTextOfLatestToast());

        ListView menu = openMenu(activity, 1);
        // The phone type is changed after the menu opened, so the ringtone entry is still listed
        // but choosing it is refused.
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        choose(menu, activity.getString(R.string.audio_context_menu_ringtone));
        assertEquals("A device without a phone has no ringtone", ShadowToast.getTextOfLatestToast());
        menu = openMenu(activity, 1);
        // The reopened menu leaves out the ringtone entry.
        assertEquals(4, menu.getAdapter().getCount()); // info, notification, alarm, share: no ringtone

        // With storage unmounted, setting the alarm sound is refused with a toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        pick(activity, 1, R.string.audio_context_menu_alarm_sound);
        assertEquals("There is no external storage: unable to set the alarm sound",
                ShadowToast.getTextOfLatestToast());
        Host.run();
        // No refusal above sends any service broadcast.
        assertTrue(answers.isEmpty());
    }

    @Test
    public void urlTrackIsDownloadedAndUncopyableTracksAnswerError() throws IOException {
        byte[] tone = {1, 2, 3, 4, 5};
        // Only /tone.mp3 is given to serve, with status 200 and these five bytes as the body.
        HttpServer server = serve("/tone.mp3", 200, tone);
        try {
            shadowOf(app).grantPermissions(STORAGE);
            savePlaylist(item(AudioItem.TrackType.URL, "Tone", url(server, "/tone.mp3"), null),
                    item(AudioItem.TrackType.URL, "Gone", url(server, "/gone.mp3"), null),
                    item(AudioItem.TrackType.ASSET, "Absent", "absent.wav", null));
            Audio237724 activity = launch();

            pick(activity, 0, R.string.audio_context_menu_notification_sound);
            Host.run();
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
            assertArrayEquals(tone, Files.readAllBytes(soundFile(sound).toPath()));
            // The downloaded .mp3 copy is inserted with MIME type audio/mpeg.
            assertEquals("audio/mpeg", lastInsert().getAsString(MediaStore.MediaColumns.MIME_TYPE));

            pick(activity, 1, R.string.audio_context_menu_notification_sound);
            pick(activity, 2, R.string.audio_context_menu_alarm_sound);
            Host.run();
            // The failed download and the missing asset insert nothing and leave the earlier
            // notification uri untouched; each answers ERROR.
            assertEquals(1, shadowOf(app.getContentResolver()).getInsertStatements().size());
            assertEquals(sound, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
            assertEquals(Arrays.asList("RINGTONE_SET", "ERROR", "ERROR"), answers);
        } finally {
            // The server is stopped even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void shareSendsListeningToText() throws IOException {
        AudioItem song = item(AudioItem.TrackType.URL, "Song", "http://127.0.0.1/song.mp3", null);
        song.artist = "Band";
        song.year = "1999";
        savePlaylist(item(AudioItem.TrackType.ASSET, "Low", "low_tone.wav", null), song);
        Audio237724 activity = launch();

        // Text is "Listening to " plus the title. The URL track with artist and year adds
        // "(artist, year)" and its address; the asset track gets the title alone.
        String[] texts = {"Listening to Low", "Listening to Song (Band, 1999) http://127.0.0.1/song.mp3"};
        for (int i = 0; i < 2; i++) {
            pick(activity, i, R.string.audio_context_menu_share);
            Intent send = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("text/plain", send.getType());
            assertEquals(texts[i], send.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    /** The system's answer to the storage permission request the screen made. */
    private void answer(Audio237724 activity, int result) {
        // Returns the result of the permission request activity, with the name and result extras
        // the platform uses for it.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result});
        shadowOf(activity).receiveResult(request, android.app.Activity.RESULT_OK, data);
        Host.run();
    }

    private void writeSettings(int mode) {
        // Sets the write-settings app op for this app's uid and package.
        shadowOf(app.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /** Checks the latest dialog is the confirm dialog with that message, and clicks a button. */
    private void confirm(int messageRes, int button) {
        // The newest dialog must be the confirm dialog with the expected message before the chosen
        // button is clicked.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(app.getString(messageRes), message.getText().toString());
        dialog.getButton(button).performClick();
        Host.run();
    }

    /** The file MediaStore keeps for a sound's uri. */
    private File soundFile(Uri sound) {
        // Reads the DATA column for the uri's file path; fails when the query returns no row.
        try (Cursor cursor = app.getContentResolver().query(sound,
                new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            return new File(cursor.getString(0));
        }
    }

    private ContentValues lastInsert() {
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
        // The last insert must target the external audio content uri; its values are then
        // returned.
        ShadowContentResolver.InsertStatement insert = inserts.get(inserts.size() - 1);
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        return insert.getContentValues();
    }
}
