/*
 * Robolectric tests drive the library tabs through the Device helper. As the asserted recyclers
 * show, tab 1 is songs, 2 albums, 3 artists and 4 genres. Each test picks a tab, then searches,
 * refreshes, taps a row or goes back, and compares the titles read from that tab's recycler rows.
 * The refresh tests add one song to the media provider after start, then check the shown rows, the
 * lists serialized through ObjectStorage and the lists the controller holds. The permission and
 * empty-library tests set up the library through Host and launch a fresh Device themselves.
 */
package mivomex.gplayer.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import app.media.ObjectStorage;
import app.ui.ViewIds;
import mivomex.gplayer.app.host.Host;
import mivomex.gplayer.app.host.MediaLibraryProvider;
import mivomex.gplayer.app.services.MusicService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LibraryTabsTest {
    private static final int SONGS = ViewIds.songsRecyclerView;

    @Test
    public void songsSearchKeepsTitleOrArtistMatchesAndAnEmptyTextShowsAll() throws Exception {
        Device device = Device.start();
        device.selectTab(1);

        // Matching ignores case and also looks at the artist: "ADA" keeps Dawn Chorus and River
        // Road, neither of whose titles contains it, because both are by Ada Lark.
        device.search("ADA");
        assertEquals(asList("Dawn Chorus", "River Road"), device.rows(SONGS, R.id.songRowTitle));
        // A lower-case "bloom" keeps only the title Static Bloom.
        device.search("bloom");
        assertEquals(asList("Static Bloom"), device.rows(SONGS, R.id.songRowTitle));
        // Clearing the text must bring back all six songs of the stub library, not leave the last
        // filter in place.
        device.search("");
        assertEquals(6, device.rows(SONGS, R.id.songRowTitle).size());
    }

    @Test
    public void voiceSearchStartsTheRecognizerAndItsFirstNonEmptyMatchFiltersTheSongs() throws Exception {
        Device device = Device.start();
        device.selectTab(1);
        ((Toolbar) device.view(R.id.main_toolbar)).getMenu().performIdentifierAction(R.id.action_search, 0);
        // The first visible Button inside the search view is taken to be the voice button.
        Device.click(voiceButton(device.view(R.id.searchView)));

        // Robolectric records activities started for a result, so the recognizer intent and its
        // request code can be checked without a recognizer.
        ShadowActivity.IntentForResult recognizer = shadowOf(device.activity).getNextStartedActivityForResult();
        assertEquals(asList(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, 9999),
                asList(recognizer.intent.getAction(), recognizer.requestCode));
        // Two passes feed the same result intent. In the first, "coral engine" is the top match.
        // In the second, the top entry is empty and "choral engine" comes second. Both passes must
        // end with the same two Coral Engine songs.
        for (String spoken : new String[]{"coral engine", ""}) {
            Intent answer = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                    new ArrayList<>(asList(spoken, "choral engine")));
            shadowOf(device.activity).receiveResult(recognizer.intent, Activity.RESULT_OK, answer);
            Host.run(300);
            assertEquals(asList("Signal Fire", "Static Bloom"), device.rows(SONGS, R.id.songRowTitle));
        }
    }

    /**
     * Walks the view tree depth-first in child order and returns the first Button that is shown,
     * or null when there is none.
     */
    private static Button voiceButton(View view) {
        if (view instanceof Button && view.isShown()) {
            return (Button) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button button = voiceButton(((ViewGroup) view).getChildAt(i));
            if (button != null) {
                return button;
            }
        }
        return null;
    }

    @Test
    public void songsRefreshRescansTheLibraryAndRewritesTheCache() throws Exception {
        Device device = Device.start();
        // The seventh song goes into the provider after launch, so only a rescan can make Aurora
        // appear.
        MediaLibraryProvider.addSong(device.activity.getContentResolver(), new File("stubs/songs/song1.wav").getAbsolutePath(),
                "Aurora", "Nova", "Skies", "Pop", 60000);
        device.selectTab(1);
        device.refresh(ViewIds.swipeRefreshSongs);

        // Aurora is expected at the top of the songs ahead of the six stub titles, which all start
        // later in the alphabet.
        assertEquals("Aurora", device.rows(SONGS, R.id.songRowTitle).get(0));
        // The cached songs_list must now hold 6 + 1 = 7 entries, proving the refresh rewrote the
        // cache as well as the rows.
        assertEquals(7, ((ArrayList<?>) ObjectStorage.readObject("songs_list", device.activity)).size());
    }

    @Test
    public void aTapOnASongPlaysIt() throws Exception {
        Device device = Device.start();
        device.selectTab(1);
        device.tapRow(SONGS, R.id.songRowTitle, "Lamplighter");

        // Playback is checked twice: the service's current player reports playing, and the
        // now-playing name view shows the tapped title.
        assertTrue(MusicService.Companion.getCurrentPlayer().isPlaying());
        assertEquals("Lamplighter", device.<android.widget.TextView>view(R.id.songNameView).getText().toString());
    }

    @Test
    public void albumsShowTheirCountsFilterByNameAndOpenTheirSongsUntilBack() throws Exception {
        Device device = Device.start();
        device.selectTab(2);
        // Albums are expected in name order, and the artist column must follow the same row order.
        assertEquals(asList("Copper Fields", "First Light", "Night Ferry"), device.rows(R.id.albumsRecycler, R.id.albumName));
        assertEquals(asList("Coral Engine", "Ada Lark", "Brass Comets"), device.rows(R.id.albumsRecycler, R.id.albumArtist));
        // The count label is text, so "2 songs" is compared as a string for Copper Fields, the
        // first row.
        assertEquals("2 songs", device.rows(R.id.albumsRecycler, R.id.albumTracks).get(0));

        // An upper-case query still matches Night Ferry, so album search ignores case too.
        device.search("NIGHT");
        assertEquals(asList("Night Ferry"), device.rows(R.id.albumsRecycler, R.id.albumName));
        device.tapRow(R.id.albumsRecycler, R.id.albumName, "Night Ferry");
        // Opening an album shows its songs in the underFrame sub-view recycler rather than in the
        // albums list.
        assertEquals(View.VISIBLE, device.view(R.id.underFrame).getVisibility());
        assertEquals(asList("Lamplighter", "Slow Harbour"), device.rows(R.id.subViewRecycler, R.id.songRowTitle));

        // Back must close the sub-view and show the main scroll view again.
        device.activity.onBackPressed();
        assertEquals(View.GONE, device.view(R.id.underFrame).getVisibility());
        assertEquals(View.VISIBLE, device.view(R.id.mainScrollView).getVisibility());
    }

    @Test
    public void artistsShowTheirCountsFilterByNameAndOpenTheirSongsUntilTheArrow() throws Exception {
        Device device = Device.start();
        device.selectTab(3);
        assertEquals(asList("Ada Lark", "Brass Comets", "Coral Engine"), device.rows(R.id.artistsRecycler, R.id.artistName));
        assertEquals("2 songs", device.rows(R.id.artistsRecycler, R.id.artistTracks).get(0));

        device.search("comet");
        assertEquals(asList("Brass Comets"), device.rows(R.id.artistsRecycler, R.id.artistName));
        device.tapRow(R.id.artistsRecycler, R.id.artistName, "Brass Comets");
        assertEquals(asList("Lamplighter", "Slow Harbour"), device.rows(R.id.subViewRecycler, R.id.songRowTitle));

        // The toolbar arrow closes the sub-view like back and must also leave the app bar visible.
        device.toolbarArrow();
        assertEquals(View.GONE, device.view(R.id.underFrame).getVisibility());
        assertEquals(View.VISIBLE, device.view(R.id.mainScrollView).getVisibility());
        assertEquals(View.VISIBLE, device.view(R.id.mainAppBarLayout).getVisibility());
    }

    @Test
    public void genresFilterByNameAndOpenTheirSongsWhichPlayOnATap() throws Exception {
        Device device = Device.start();
        device.selectTab(4);
        assertEquals(asList("Electronic", "Folk", "Jazz"), device.rows(ViewIds.genresRecycler, R.id.genreName));

        // "fo" keeps only Folk among the three genres.
        device.search("fo");
        assertEquals(asList("Folk"), device.rows(ViewIds.genresRecycler, R.id.genreName));
        device.tapRow(ViewIds.genresRecycler, R.id.genreName, "Folk");
        assertEquals(asList("Dawn Chorus", "River Road"), device.rows(R.id.subViewRecycler, R.id.songRowTitle));
        device.tapRow(R.id.subViewRecycler, R.id.songRowTitle, "River Road");
        // The tap in the sub-view is given time before the player state is read.
        Host.run(500);
        assertTrue(MusicService.Companion.getCurrentPlayer().isPlaying());
        assertEquals("River Road", device.<android.widget.TextView>view(R.id.songNameView).getText().toString());
    }

    @Test
    public void refreshRescansAlbumsArtistsAndGenresAndRewritesTheirCachesAndHeldLists() throws Exception {
        Device device = Device.start();
        MediaLibraryProvider.addSong(device.activity.getContentResolver(), new File("stubs/songs/song1.wav").getAbsolutePath(),
                "Aurora", "Nova", "Skies", "Pop", 60000);

        // Each swipe container is refreshed without selecting its tab, so a rescan must work for
        // tabs not on screen.
        device.refresh(R.id.swipeContainerAlbums);
        device.refresh(R.id.swipeContainerArtists);
        device.refresh(ViewIds.swipeContainereGenres);

        // Index 3 is expected because each list is sorted and the new name sorts after the three
        // stub names. Skies comes after Copper Fields, First Light and Night Ferry; Nova after Ada
        // Lark, Brass Comets and Coral Engine; Pop after Electronic, Folk and Jazz.
        assertEquals("Skies", device.rows(R.id.albumsRecycler, R.id.albumName).get(3));
        assertEquals("Nova", device.rows(R.id.artistsRecycler, R.id.artistName).get(3));
        assertEquals("Pop", device.rows(ViewIds.genresRecycler, R.id.genreName).get(3));
        // Each cache must go from three entries to 3 + 1 = 4.
        assertEquals(4, ((ArrayList<?>) ObjectStorage.readObject("albums_list", device.activity)).size());
        assertEquals(4, ((ArrayList<?>) ObjectStorage.readObject("artists_list", device.activity)).size());
        assertEquals(4, ((ArrayList<?>) ObjectStorage.readObject("genres_list", device.activity)).size());
        // The controller's lists must match the caches, so a refresh also replaces the lists held
        // in memory.
        assertEquals(4, device.controller().getAlbums().size());
        assertEquals(4, device.controller().getArtists().size());
        assertEquals(4, device.controller().getGenres().size());
    }

    @Test
    public void theListsLoadWhenStorageAccessIsGrantedLater() throws Exception {
        // The library is installed but storage is not granted yet, so launching must show an empty
        // songs list.
        Host.installMediaLibrary(Host.readSongList(new File("stubs/songs/songs.txt")));
        Device device = new Device();
        device.launch();
        assertEquals(Collections.emptyList(), device.rows(SONGS, R.id.songRowTitle));

        Host.grantStorage();
        // The permission result is delivered by hand after Host grants storage, the way the system
        // would answer the request.
        device.activity.onRequestPermissionsResult(111, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Host.run(1000);
        // After the grant, every tab must fill: 6 songs, 3 albums and 3 genres from the stub list.
        assertEquals(6, device.rows(SONGS, R.id.songRowTitle).size());
        assertEquals(3, device.rows(R.id.albumsRecycler, R.id.albumName).size());
        assertEquals(3, device.rows(ViewIds.genresRecycler, R.id.genreName).size());
    }

    @Test
    public void anEmptyLibraryShowsEachTabsEmptyText() throws Exception {
        // An empty but readable library must show each tab's empty-state view, not a blank list.
        Host.installMediaLibrary(Collections.emptyList());
        Host.grantStorage();
        Device device = new Device();
        device.launch();

        for (int id : new int[]{ViewIds.noSongsView, R.id.noAlbumsView, R.id.statusViewArtists, ViewIds.statusViewGenres}) {
            assertEquals(View.VISIBLE, device.view(id).getVisibility());
        }
    }
}
