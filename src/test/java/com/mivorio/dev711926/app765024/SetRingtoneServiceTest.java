/*
 * Drives the Audio279667 screen's context-menu choices that hand a track to SetRingtoneService,
 * and checks the outcome. setUp grants storage permission, fakes a GSM phone and mounted external
 * storage in a temporary folder, and records the suffix of each RINGTONE_SET or ERROR broadcast.
 * Tests long-press a row, pick an entry by its string, wait for a broadcast, then read back the
 * default sound URI and its media row. Other tests cover the screen's guards, which only toast and
 * start no service, and the detour through the system write-settings screen, after which the held
 * choice resumes.
 */
package com.mivorio.dev711926.app765024;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.ListAdapter;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Setting a track of the Audio279667 screen as ringtone, notification or alarm sound from its context menu. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * The prefix shared by the service's actions and extras. The receiver cuts it off, so
     * broadcasts holds only short names such as ERROR.
     */
    static final String S = "com.mivorio.dev711926.app765024.SetRingtoneService.";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Holds broadcast suffixes in arrival order. Tests clear it before a new choice so an
     * assertion sees only that choice's result.
     */
    private final List<String> broadcasts = Collections.synchronizedList(new ArrayList<String>());
    private AppHost host;
    private Audio279667 screen;
    private TelephonyManager telephony;
    private File shared;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        telephony = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        // A GSM phone type lets the ringtone entry pass the screen's phone check. The guard test
        // switches to PHONE_TYPE_NONE to trigger the toast instead.
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shared = tmp.newFolder("shared");
        // External storage points at a temporary folder, so copies land where the test can read
        // them and are removed after it.
        ShadowEnvironment.setExternalStorageDirectory(shared.toPath());
        IntentFilter filter = new IntentFilter(S + "RINGTONE_SET");
        filter.addAction(S + "ERROR");
        // An intent matches only if each of its categories is in the filter, so adding the default
        // category lets broadcasts that carry it still arrive.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring(S.length()));
            }
        }, filter);
        screen = Robolectric.buildActivity(Audio279667.class).setup().get();
        // Waits for the first row titles, since the long-press helpers need rows to exist.
        host.runUntil(() -> !AppHost.rowTitles(screen).isEmpty());
    }

    private Playlist playlist() {
        // Reads the screen's private playlist by reflection, so tests can change a track's uri or
        // source before choosing it.
        return ReflectionHelpers.getField(screen, "playlist");
    }

    /** Long-presses the track's row and returns its context menu. */
    private AlertDialog menuOf(int track) {
        // The long click must be handled; otherwise the latest dialog read next would not be this
        // row's menu.
        assertTrue(AppHost.list(screen).getChildAt(track).performLongClick());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Clicks the menu entry whose text equals the given string resource, and fails the test if no
     * entry matches.
     */
    private void pick(AlertDialog menu, int titleRes) {
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i).toString().equals(screen.getString(titleRes))) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no menu entry " + screen.getString(titleRes));
    }

    @Test
    public void setsTheTrackAsDefaultSoundOfEachType() throws Exception {
        // The bell track is the last row of the playlist.
        int bell = playlist().size() - 1;
        InputStream in = host.app.getAssets().open("Audio279667/bell.wav");
        byte[] sound = in.readAllBytes();
        in.close();
        // Each case holds the menu string, the RingtoneManager type, the shared-storage folder the
        // copy must land in, and the MediaStore flag column expected to be 1.
        Object[][] cases = {
            { R.string.audio_context_menu_ringtone, RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE },
            { R.string.audio_context_menu_notification_sound, RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.AudioColumns.IS_NOTIFICATION },
            { R.string.audio_context_menu_alarm_sound, RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM },
        };
        for (Object[] c : cases) {
            int type = (Integer) c[1];
            broadcasts.clear();
            pick(menuOf(bell), (Integer) c[0]);
            // The choice starts the service with an intent carrying the type and folder extras;
            // peeking leaves that intent queued.
            Intent request = shadowOf(host.app).peekNextStartedService();
            assertEquals(SetRingtoneService.class.getName(), request.getComponent().getClassName());
            assertEquals(type, request.getIntExtra(S + "RINGTONE_TYPE", -1));
            assertEquals("Audio279667", request.getStringExtra(S + "AUDIO_FOLDER"));
            host.runUntil(() -> !broadcasts.isEmpty());

            assertEquals(Collections.singletonList("RINGTONE_SET"), broadcasts);
            // The new default URI leads to a media row. Its data path is a copy in the folder for
            // that type, its bytes equal the asset, its title is Bell and its type flag is 1.
            Uri chosen = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
            Cursor row = host.app.getContentResolver().query(chosen,
                new String[] { MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.TITLE, (String) c[3] }, null, null, null);
            assertTrue(row.moveToFirst());
            File copy = new File(row.getString(0));
            assertEquals(new File(shared, (String) c[2]), copy.getParentFile());
            assertArrayEquals(sound, Files.readAllBytes(copy.toPath()));
            assertEquals("Bell", row.getString(1));
            assertEquals(1, row.getInt(2));
            row.close();
        }
    }

    @Test
    public void unreadableSoundEndsInErrorAndChangesNoDefault() {
        // A uri with no file behind it makes the service send ERROR, set no ringtone default and
        // insert no media row.
        playlist().getItem(0).uri = "missing.wav";
        pick(menuOf(0), R.string.audio_context_menu_ringtone);
        host.runUntil(() -> !broadcasts.isEmpty());

        assertEquals(Collections.singletonList("ERROR"), broadcasts);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
        assertEquals(0, host.app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null).getCount());
    }

    @Test
    public void urlTrackIsReadFromItsServerAndAFailingUrlEndsInError() throws Exception {
        byte[] sound = "RIFF....WAVEfmt served sound".getBytes("UTF-8");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Serves fixed bytes only at /song.wav and answers 404 with no body everywhere else.
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/song.wav");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? sound.length : -1);
            if (found) {
                OutputStream out = exchange.getResponseBody();
                out.write(sound);
                out.close();
            }
            exchange.close();
        });
        server.start();
        try {
            String base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
            // A track pointing at the server is downloaded, and its bytes land in the copy that
            // the alarm default points to.
            playlist().getItem(0).uri = base + "/song.wav";
            pick(menuOf(0), R.string.audio_context_menu_alarm_sound);
            host.runUntil(() -> !broadcasts.isEmpty());
            assertEquals(Collections.singletonList("RINGTONE_SET"), broadcasts);
            Cursor row = host.app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(host.app,
                RingtoneManager.TYPE_ALARM), new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
            assertTrue(row.moveToFirst());
            assertArrayEquals(sound, Files.readAllBytes(new File(row.getString(0)).toPath()));
            row.close();

            broadcasts.clear();
            // A 404 for the second track sends ERROR and leaves the ringtone default unset.
            playlist().getItem(1).uri = base + "/gone.wav";
            pick(menuOf(1), R.string.audio_context_menu_ringtone);
            host.runUntil(() -> !broadcasts.isEmpty());
            assertEquals(Collections.singletonList("ERROR"), broadcasts);
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void screenGuardsShowTheirToastsAndStartNothing() {
        // Each guard shows a toast and starts nothing. Unmounted storage names the sound type, a
        // missing phone refuses ringtones, and a STREAM source refuses live streams.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        pick(menuOf(0), R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)),
            ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        AlertDialog menu = menuOf(0);
        // The phone type changes after the menu is already open, so the check happens when the
        // entry is picked, not when the menu is built.
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        pick(menu, R.string.audio_context_menu_ringtone);
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        playlist().getItem(0).source = AudioItem.Source.STREAM;
        pick(menuOf(0), R.string.audio_context_menu_notification_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
            ShadowToast.getTextOfLatestToast());

        // None of the three guarded choices started the service.
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void withoutWriteSettingsTheChoiceResumesWhenThePermissionComesBack() {
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        // Denying the write-settings op makes Settings.System.canWrite false. The choice then
        // shows a dialog instead of starting the service.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        assertTrue(!Settings.System.canWrite(host.app));
        pick(menuOf(0), R.string.audio_context_menu_notification_sound);
        // Accepting the dialog opens the system write-settings screen and still starts no service.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent system = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, system.getAction());
        assertNull(shadowOf(host.app).peekNextStartedService());

        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Once the op is allowed, the result from that screen resumes the held notification
        // choice: the service runs and a notification default is set.
        shadowOf(screen).receiveResult(system, Activity.RESULT_OK, null);
        host.runUntil(() -> !broadcasts.isEmpty());
        assertEquals(Collections.singletonList("RINGTONE_SET"), broadcasts);
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION) != null);
    }
}
