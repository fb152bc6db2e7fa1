/*
 * Works through playlists from the Songs tab (tab 1) and the Playlists tab (tab 5): creating,
 * filling, opening, trimming and deleting them, and keeping them across a restart. addToPlaylist
 * picks the named playlist in the chooser when it is listed and creates it otherwise, so the first
 * call for a name creates the playlist and later calls reuse it. open shows a playlist's songs in
 * the sub-view list, and the tests go back with onBackPressed before opening another. Rows and
 * options are found through Device helpers by their visible text.
 */
package mivomex.gplayer.app;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;

import app.ui.ViewIds;
import mivomex.gplayer.app.host.Host;
import mivomex.gplayer.app.services.MusicService;
import mivomex.gplayer.app.ui.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {
    /**
     * SONGS and SUB name the library list and the open playlist's list, which most row checks
     * read.
     */
    private static final int SONGS = ViewIds.songsRecyclerView;
    private static final int SUB = R.id.subViewRecycler;

    private static Dialog latest() {
        return ShadowDialog.getLatestDialog();
    }

    /** Songs tab: the song's options, "Add to playlist", then that playlist in the chooser, or a new one of that name. */
    private static void addToPlaylist(Device device, String song, String playlist) throws Exception {
        device.selectTab(1);
        songOption(device, SONGS, song, "Add to playlist");
        RecyclerView chooser = latest().findViewById(R.id.simplePlaylistList);
        // A name found in the chooser is tapped; otherwise a playlist of that name is created, and
        // the song goes into it as well.
        if (Device.rowTexts(chooser, R.id.playlistName).contains(playlist)) {
            Device.click(Device.row(chooser, R.id.playlistName, playlist));
            Host.run(300);
        } else {
            Device.click(latest().findViewById(R.id.newPlaylistBtn));
            Device.nameNewPlaylist(playlist);
        }
    }

    private static void open(Device device, String playlist) throws Exception {
        device.selectTab(5);
        // The Host.run(300) lets callers read SUB straight after opening.
        device.tapRow(R.id.playlistsRecycler, R.id.playlistName, playlist);
        Host.run(300);
    }

    /** Picks the option of the song's row in the list listId. */
    private static void songOption(Device device, int listId, String song, String option) throws Exception {
        // The options icon inside the matched row is clicked, so the option applies to that song
        // and not to the one playing.
        Device.click(Device.row(device.view(listId), R.id.songRowTitle, song).findViewById(R.id.songOptionsView));
        Device.option(option);
        Host.run(300);
    }

    @Test
    public void theTabShowsItsEmptyTextAndItsButtonCreatesAPlaylistButRefusesAnEmptyName() throws Exception {
        Device device = Device.start();
        device.selectTab(5);
        assertEquals(View.VISIBLE, device.view(R.id.statusViewPlaylists).getVisibility());

        Device.click(device.view(R.id.createNewPlaylist));
        Dialog dialog = latest();
        // Create with an empty title sets the field error and keeps the dialog open.
        Device.click(dialog.findViewById(R.id.createBtn));
        assertEquals("Fill this field!", ((TextView) dialog.findViewById(R.id.titleField)).getError().toString());
        assertTrue(dialog.isShowing());

        Device.nameNewPlaylist("Road Trip");
        assertFalse(dialog.isShowing());
        assertEquals(asList("Road Trip"), device.rows(R.id.playlistsRecycler, R.id.playlistName));
        assertEquals(View.GONE, device.view(R.id.statusViewPlaylists).getVisibility());
    }

    @Test
    public void addToPlaylistFromARowThePanelsOptionsAndItsButtonSavesTheSong() throws Exception {
        Device device = Device.start();
        device.selectTab(1);
        songOption(device, SONGS, "Lamplighter", "Add to playlist");
        // With no playlists yet, the chooser shows its empty view, and creating one from there
        // adds Lamplighter to it.
        assertEquals(View.VISIBLE, latest().findViewById(R.id.noPlaylistsView).getVisibility());
        Device.click(latest().findViewById(R.id.newPlaylistBtn));
        Device.nameNewPlaylist("Evening");

        // Tapping a row makes it the panel's song, so the panel's options and add buttons below
        // act on Dawn Chorus and then on River Road.
        device.tapRow(SONGS, R.id.songRowTitle, "Dawn Chorus");
        Device.click(device.view(R.id.songOptionsBtn));
        Device.option("Add to playlist");
        Device.click(Device.row(latest().findViewById(R.id.simplePlaylistList), R.id.playlistName, "Evening"));
        Host.run(300);
        assertEquals("Song saved!", ShadowToast.getTextOfLatestToast());

        device.tapRow(SONGS, R.id.songRowTitle, "River Road");
        Device.click(device.view(R.id.songAddToBtn));
        Device.click(Device.row(latest().findViewById(R.id.simplePlaylistList), R.id.playlistName, "Evening"));
        Host.run(300);

        open(device, "Evening");
        // Songs keep the order they were added in: the creating add, then the two panel adds.
        assertEquals(asList("Lamplighter", "Dawn Chorus", "River Road"), device.rows(SUB, R.id.songRowTitle));
    }

    @Test
    public void anOpenPlaylistPlaysASongLosesOneDeletedFromItAndDeletingItEmptiesTheTab() throws Exception {
        Device device = Device.start();
        // The first call creates Evening with Lamplighter; the second finds Evening in the chooser
        // and adds Static Bloom.
        addToPlaylist(device, "Lamplighter", "Evening");
        addToPlaylist(device, "Static Bloom", "Evening");
        open(device, "Evening");
        device.tapRow(SUB, R.id.songRowTitle, "Static Bloom");
        Host.run(500);
        // A tap inside the open playlist plays that song through the service's current player.
        assertTrue(MusicService.Companion.getCurrentPlayer().isPlaying());
        assertEquals("Static Bloom", device.<TextView>view(R.id.songNameView).getText().toString());

        songOption(device, SUB, "Lamplighter", "Delete from playlist");
        assertEquals(asList("Static Bloom"), device.rows(SUB, R.id.songRowTitle));
        // Going back and reopening shows the deletion was saved, not only removed from the list on
        // screen.
        device.activity.onBackPressed();
        open(device, "Evening");
        assertEquals(asList("Static Bloom"), device.rows(SUB, R.id.songRowTitle));

        device.activity.onBackPressed();
        // The delete button sits in Evening's own row, so only that playlist is removed.
        Device.click(Device.row(device.view(R.id.playlistsRecycler), R.id.playlistName, "Evening")
                .findViewById(R.id.deletePlaylistBtn));
        Host.run(300);
        assertEquals(Collections.emptyList(), device.rows(R.id.playlistsRecycler, R.id.playlistName));
        assertEquals(View.VISIBLE, device.view(R.id.statusViewPlaylists).getVisibility());
    }

    @Test
    public void aPlaylistsSongAddedToAnotherShowsInBothAndDeletingItFromOneLeavesTheOtherAndTheLibrary() throws Exception {
        Device device = Device.start();
        addToPlaylist(device, "Signal Fire", "Evening");
        open(device, "Evening");
        // Adding from inside the open playlist creates Morning holding the same song.
        songOption(device, SUB, "Signal Fire", "Add to playlist");
        Device.click(latest().findViewById(R.id.newPlaylistBtn));
        Device.nameNewPlaylist("Morning");
        device.activity.onBackPressed();

        open(device, "Morning");
        assertEquals(asList("Signal Fire"), device.rows(SUB, R.id.songRowTitle));
        songOption(device, SUB, "Signal Fire", "Delete from playlist");
        device.activity.onBackPressed();

        open(device, "Evening");
        assertEquals(asList("Signal Fire"), device.rows(SUB, R.id.songRowTitle));
        device.activity.onBackPressed();
        open(device, "Morning");
        assertEquals(Collections.emptyList(), device.rows(SUB, R.id.songRowTitle));
        device.activity.onBackPressed();
        // Deleting from a playlist leaves the library untouched: all six songs remain.
        assertEquals(6, device.rows(SONGS, R.id.songRowTitle).size());
    }

    @Test
    public void playlistsAndTheirSongsPersistAcrossARestart() throws Exception {
        Device device = Device.start();
        addToPlaylist(device, "River Road", "Evening");
        // The whole activity is torn down and a new one is built on the same Device, so the
        // playlists must come from saved state; the 1500 ms run comes before tab 5 is read.
        device.controller.pause().stop().destroy();

        device.controller = Robolectric.buildActivity(MainActivity.class).setup();
        device.activity = device.controller.get();
        Host.run(1500);
        device.selectTab(5);
        assertEquals(asList("Evening"), device.rows(R.id.playlistsRecycler, R.id.playlistName));
        open(device, "Evening");
        assertEquals(asList("River Road"), device.rows(SUB, R.id.songRowTitle));
    }
}
