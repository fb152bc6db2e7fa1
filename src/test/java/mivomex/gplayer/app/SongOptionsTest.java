/*
 * Robolectric tests of the song options menu, opened from a row of the songs list or from the
 * player panel's options button. Each test checks what a choice leaves behind: the share chooser
 * intent, the default ringtone and its library row, deleted files with their library rows, list
 * rows and play queue, or the fields of the song info dialog. Tests that delete work on copies of
 * the example songs in a JUnit temporary folder, so stubs/songs stays whole for the other tests.
 * After each action that works in the background, Host.run lets the main looper and started
 * services advance before the assertions read the results.
 */
package mivomex.gplayer.app;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.model.SongData;
import app.ui.ViewIds;
import mivomex.gplayer.app.controller.BaseApplication;
import mivomex.gplayer.app.host.Host;
import mivomex.gplayer.app.services.MusicService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SongOptionsTest {
    /**
     * The songs list's view id, used to find a row by its title and to read the titles of all
     * rows.
     */
    private static final int SONGS = ViewIds.songsRecyclerView;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void shareFromARowOrThePanelSendsTheFileThroughTheAppsProvider() throws Exception {
        Device device = Device.start();
        device.selectTab(1);
        device.rowOptions(SONGS, "Lamplighter");
        Device.option("Share");
        assertShares(device, "stubs/songs/song4.wav");

        // The panel's options act on the panel's own song, Dawn Chorus in song1.wav, not on the
        // row used just before, so the two shares expect different files.
        Device.click(device.view(R.id.songOptionsBtn));
        Device.option("Share");
        assertShares(device, "stubs/songs/song1.wav");
    }

    private static void assertShares(Device device, String path) throws Exception {
        // The share starts a chooser whose EXTRA_INTENT holds the ACTION_SEND intent;
        // getNextStartedActivity removes and returns the oldest started intent, so each call
        // checks one share.
        Intent chooser = shadowOf(device.activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(asList(Intent.ACTION_SEND, "audio/*"), asList(send.getAction(), send.getType()));
        assertEquals(Uri.parse("content://mivomex.gplayer.app.provider/root" + new File(path).getCanonicalPath()),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void setAsRingtoneSendsTheUserToWriteSettingsAndSetsItOnReturnWithAccess() throws Exception {
        Device device = Device.start();
        String path = new File("stubs/songs/song1.wav").getAbsolutePath();
        // Write-settings access starts out denied, so setting a ringtone must first send the user
        // to the settings screen.
        allowWriteSettings(device.activity, AppOpsManager.MODE_ERRORED);
        // The user comes back from the settings screen first without access, then with it
        for (int attempt = 0; attempt < 2; attempt++) {
            Device.click(device.view(R.id.songOptionsBtn));
            Device.option("Set as ringtone");
            Device.answer(BUTTON_POSITIVE);
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(device.activity).getNextStartedActivity().getAction());
            // The first return keeps access denied and the second allows it, so the ringtone may
            // appear only after the second return.
            allowWriteSettings(device.activity, attempt == 0 ? AppOpsManager.MODE_ERRORED : AppOpsManager.MODE_ALLOWED);
            // Pausing and then resuming the activity stands for the user coming back from the
            // settings screen.
            device.controller.pause().resume();
            Host.run(300);
            // On attempt 0 no default ringtone may be set yet; on attempt 1 one must be set.
            assertEquals(attempt == 1, ringtone(device) != null);
        }

        Uri ringtone = ringtone(device);
        // The ringtone uri points at a library row, which must belong to the chosen file and be
        // marked is_ringtone=1.
        try (Cursor row = device.activity.getContentResolver().query(ringtone, new String[]{"_data", "is_ringtone"},
                null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(asList(path, 1), asList(row.getString(0), row.getInt(1)));
        }
        assertEquals("Ringtone updated", ShadowToast.getTextOfLatestToast());
    }

    private static Uri ringtone(Device device) {
        // Read from system settings; null while no ringtone has been set.
        return RingtoneManager.getActualDefaultRingtoneUri(device.activity, RingtoneManager.TYPE_RINGTONE);
    }

    private static void allowWriteSettings(Context context, int mode) {
        // Sets the WRITE_SETTINGS app-op mode for this process's uid and package in Robolectric's
        // AppOpsManager shadow.
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), context.getOpPackageName(), mode);
    }

    /** The example songs copied to a temporary folder, so that deleting one leaves stubs/songs whole. */
    private Device startOnCopies() throws Exception {
        // Every file is copied, songs.txt too, and Host.readSongList resolves paths relative to
        // the list, so the library points at the copies; each test gets a fresh folder, so
        // Files.copy never meets an existing target.
        for (File song : new File("stubs/songs").listFiles()) {
            Files.copy(song.toPath(), new File(folder.getRoot(), song.getName()).toPath());
        }
        Host.installMediaLibrary(Host.readSongList(new File(folder.getRoot(), "songs.txt")));
        Host.grantStorage();
        Device device = new Device();
        device.launch();
        return device;
    }

    private static int libraryRows(Context context, File song) {
        // Counts the library rows whose _data is exactly this path string; 0 means the row is
        // gone.
        try (Cursor rows = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                "_data=?", new String[]{song.getPath()}, null)) {
            return rows.getCount();
        }
    }

    private static List<String> queueTitles(Device device) {
        List<String> titles = new ArrayList<>();
        // Reads the play queue in order from the application's controller rather than from a view,
        // so the queue itself is checked.
        for (SongData song : ((BaseApplication) device.activity.getApplication()).getAppComponent().getController()
                .getPlayList().getValue()) {
            titles.add(song.getSongTitle());
        }
        return titles;
    }

    @Test
    public void deleteFromARowAsksFirstAndOnYesRemovesTheFileItsLibraryRowAndTheSongFromQueueAndLists() throws Exception {
        Device device = startOnCopies();
        File song = new File(folder.getRoot(), "song4.wav");
        device.selectTab(1);
        device.rowOptions(SONGS, "Lamplighter");
        Device.option("Delete from phone");
        // No leaves the file on disk and all six rows in the list.
        Device.answer(BUTTON_NEGATIVE);
        Host.run(300);
        assertTrue(song.exists());
        assertEquals(6, device.rows(SONGS, R.id.songRowTitle).size());

        device.rowOptions(SONGS, "Lamplighter");
        Device.option("Delete from phone");
        Device.answer(BUTTON_POSITIVE);
        Host.run(500);
        // Yes removes the file from disk and its row from the library.
        assertFalse(song.exists());
        assertEquals(0, libraryRows(device.activity, song));
        // The five other songs, still in title order, must now be all that the songs list, the
        // now-playing list and the queue show.
        List<String> rest = asList("Dawn Chorus", "River Road", "Signal Fire", "Slow Harbour", "Static Bloom");
        assertEquals(rest, device.rows(SONGS, R.id.songRowTitle));
        assertEquals(rest, device.rows(R.id.nowPlayingRecycler, R.id.songRowTitle));
        assertEquals(rest, queueTitles(device));
    }

    /** Plays the song from the Songs tab, then deletes it from the panel's options with "Yes". */
    private Device deletePlayingFromPanel(String title) throws Exception {
        Device device = startOnCopies();
        device.selectTab(1);
        // Tapping the row plays the song, so the panel holds that song when its options are
        // opened.
        device.tapRow(SONGS, R.id.songRowTitle, title);

        Device.click(device.view(R.id.songOptionsBtn));
        Device.option("Delete from phone");
        Device.answer(BUTTON_POSITIVE);
        Host.run(500);
        return device;
    }

    @Test
    public void deletingThePlayingSongFromThePanelMovesOnAndNextFollowsTheShortenedQueue() throws Exception {
        // Dawn Chorus is the first of six songs. After it is deleted, the panel moves to
        // Lamplighter and keeps playing, the queue drops to five, and next goes to River Road,
        // which follows Lamplighter in the shortened queue.
        Device device = deletePlayingFromPanel("Dawn Chorus");
        assertFalse(new File(folder.getRoot(), "song1.wav").exists());
        assertEquals("Lamplighter", device.<TextView>view(R.id.songNameView).getText().toString());
        assertTrue(MusicService.Companion.getCurrentPlayer().isPlaying());
        assertEquals(5, queueTitles(device).size());
        Device.click(device.view(R.id.nextBtn));
        Host.run(300);
        assertEquals("River Road", device.<TextView>view(R.id.songNameView).getText().toString());
    }

    @Test
    public void deletingThePlayingSongThatIsLastInThePlayListStopsAtTheEndPlayNextAppendsAndPreviousPlaysTheOldLast() throws Exception {
        // Static Bloom is the last of six songs, so no song follows it. The queue keeps the other
        // five, Play next puts Lamplighter at index 5, the end, and previous goes to Slow Harbour,
        // which stood before the deleted song.
        Device device = deletePlayingFromPanel("Static Bloom");
        assertFalse(new File(folder.getRoot(), "song6.wav").exists());
        assertEquals(asList("Dawn Chorus", "Lamplighter", "River Road", "Signal Fire", "Slow Harbour"), queueTitles(device));
        device.rowOptions(SONGS, "Lamplighter");
        Device.option("Play next");
        assertEquals("Lamplighter", queueTitles(device).get(5));
        Device.click(device.view(R.id.prevBtn));
        Host.run(300);
        assertEquals("Slow Harbour", device.<TextView>view(R.id.songNameView).getText().toString());
    }

    @Test
    public void songInfoShowsTheSongAndItsFilesTags() throws Exception {
        Device device = Device.start();
        // The info button opens a dialog for the panel's song, Dawn Chorus, since no other song
        // has been picked.
        Device.click(device.view(R.id.songInfoBtn));

        Dialog info = ShadowDialog.getLatestDialog();
        List<String> shown = new ArrayList<>();
        // The field ids are read in the order of the expected list; year, composer and album
        // artist are the song list's optional tags.
        for (int id : new int[]{R.id.titleField, R.id.artistField, R.id.albumField, R.id.genreField, R.id.yearField,
                R.id.composerField, R.id.albumArtistField}) {
            shown.add(((TextView) info.findViewById(id)).getText().toString());
        }
        assertEquals(asList("Dawn Chorus", "Ada Lark", "First Light", "Folk", "2019", "Ada Lark", "Ada Lark"), shown);
    }
}
