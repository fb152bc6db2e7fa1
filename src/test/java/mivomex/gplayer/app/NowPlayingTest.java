/*
 * Robolectric tests cover the now-playing queue tab: which row is scrolled into view and
 * highlighted, how handle drags and swipes reorder or remove songs, where play next and add to
 * queue insert, and how deletion and an empty library show. Where possible, each test compares
 * three copies of the queue: the titles in the recycler, the controller's play list and the list
 * saved as now_playing_list. Gestures are built as MotionEvent sequences dispatched straight to
 * the RecyclerView. A row counts as highlighted when its ColorDrawable background equals the
 * controller's accent colour.
 */
package mivomex.gplayer.app;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.media.ObjectStorage;
import app.model.SongData;
import app.ui.ViewIds;
import mivomex.gplayer.app.adapters.SongsRecyclerAdapter;
import mivomex.gplayer.app.controller.BaseApplication;
import mivomex.gplayer.app.controller.PlaybackController;
import mivomex.gplayer.app.host.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NowPlayingTest {
    private static final int QUEUE = R.id.nowPlayingRecycler;
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void theRestoredOrPlayedSongIsInViewAndHighlightedInTheAccentColour() throws Exception {
        List<Host.Song> library = new ArrayList<>();
        ArrayList<SongData> queue = new ArrayList<>();
        // Forty songs make the queue longer than the screen, so Song 35 can only be on screen if
        // the list was scrolled to it.
        for (int i = 0; i < 40; i++) {
            library.add(new Host.Song("/m/Song " + i, "Song " + i, "Ann", "Hits", "Pop", 1000));
            queue.add(song("Song " + i));
        }
        Host.installMediaLibrary(library);
        Host.grantStorage();
        Device device = new Device();
        // The queue and last played song are written before launch, so the app has to restore them
        // from storage.
        ObjectStorage.writeObject(queue, "now_playing_list", RuntimeEnvironment.getApplication());
        ObjectStorage.writeObject(queue.get(35), "last_song_played", RuntimeEnvironment.getApplication());
        device.launch();

        List<String> shown = device.rows(QUEUE, R.id.songRowTitle);
        // Song 35 shown while Song 0 is not proves the list scrolled to the restored song.
        assertTrue(shown.contains("Song 35") && !shown.contains("Song 0"));
        assertEquals(asList("Song 35"), highlighted(device));
        Device.click(row(device.view(QUEUE), "Song 30"));
        assertEquals(asList("Song 30"), highlighted(device));
        // With a non-empty queue, the empty-queue status view must stay hidden.
        assertEquals(View.GONE, device.view(R.id.statusView).getVisibility());
    }

    @Test
    public void anEmptyLibraryShowsTheEmptyQueueText() throws Exception {
        Host.installMediaLibrary(new ArrayList<>());
        Host.grantStorage();
        Device device = new Device();
        device.launch();

        assertEquals(View.VISIBLE, device.view(R.id.statusView).getVisibility());
        // The progress view must be gone once the empty result is known.
        assertEquals(View.GONE, device.view(R.id.nowPlayingProgress).getVisibility());
    }

    @Test
    public void draggingByTheHandleReordersThePlayListAndTheIndexFollows() throws Exception {
        Device device = Device.start();
        device.selectTab(1);
        // A changed queue gets a new adapter while the same song plays on
        songOption(device, "Static Bloom", R.string.add_to_queue);
        device.selectTab(0);

        // The queue is the six stub songs plus an appended Static Bloom, with Dawn Chorus playing
        // at 0. Dragging row 0 to 2 moves Dawn Chorus behind Lamplighter and River Road, so the
        // playing index must follow it to 2.
        drag(device.view(QUEUE), 0, 2);
        List<String> order = asList("Lamplighter", "River Road", "Dawn Chorus", "Signal Fire", "Slow Harbour",
                "Static Bloom", "Static Bloom");
        assertEquals(order, device.rows(QUEUE, R.id.songRowTitle));
        assertEquals(order, titles(controller(device).getPlayList().getValue()));
        assertEquals(2, controller(device).getSongPosition());
        assertEquals(asList("Dawn Chorus"), highlighted(device));
        // Previous from index 2 lands on River Road at 1. Two nexts then reach Signal Fire at 3,
        // which shows that the buttons use the reordered list.
        Device.click(device.view(R.id.prevBtn));
        assertEquals("River Road", device.<TextView>view(R.id.songNameView).getText().toString());
        Device.click(device.view(R.id.nextBtn));
        Device.click(device.view(R.id.nextBtn));
        assertEquals("Signal Fire", device.<TextView>view(R.id.songNameView).getText().toString());
    }

    @Test
    public void swipingRowsAwayTakesTheirSongsOutOfTheQueueUntilTheEmptyTextShows() throws Exception {
        Device device = Device.start();
        // Rows are found by title among the attached children, then swiped right.
        swipe(device.view(QUEUE), row(device.view(QUEUE), "River Road"));
        swipe(device.view(QUEUE), row(device.view(QUEUE), "Slow Harbour"));

        List<String> rest = asList("Dawn Chorus", "Lamplighter", "Signal Fire", "Static Bloom");
        assertEquals(rest, device.rows(QUEUE, R.id.songRowTitle));
        assertEquals(rest, titles(controller(device).getPlayList().getValue()));
        // The removal must also reach the saved now_playing_list, not just the adapter and
        // controller.
        assertEquals(rest, titles(ObjectStorage.readObject("now_playing_list", RuntimeEnvironment.getApplication())));
        // The first child is swiped each time because the remaining rows move up after every
        // removal.
        for (int i = 0; i < 4; i++) {
            swipe(device.view(QUEUE), device.<RecyclerView>view(QUEUE).getChildAt(0));
        }
        assertEquals(asList(), device.rows(QUEUE, R.id.songRowTitle));
        assertEquals(View.VISIBLE, device.view(R.id.statusView).getVisibility());
    }

    @Test
    public void aQueueRestoredOnEachResumeStillDragsAndSwipesOneRowAtATime() throws Exception {
        // The storage permission is first denied and the dialog answered, then storage is granted
        // and the activity paused and resumed twice, so the queue is restored more than once.
        Device device = PermissionAboutQuitTest.startAsking();
        PermissionAboutQuitTest.deny(device);
        Device.answer(DialogInterface.BUTTON_POSITIVE);
        Host.grantStorage();
        for (int resume = 0; resume < 2; resume++) {
            device.controller.pause().resume();
            Host.run(1000);
        }

        // After the drag 0→2 gives Lamplighter, River Road, Dawn Chorus, Signal Fire, Slow
        // Harbour, Static Bloom, swiping Signal Fire must remove exactly one row.
        drag(device.view(QUEUE), 0, 2);
        swipe(device.view(QUEUE), row(device.view(QUEUE), "Signal Fire"));
        List<String> rest = asList("Lamplighter", "River Road", "Dawn Chorus", "Slow Harbour", "Static Bloom");
        assertEquals(rest, device.rows(QUEUE, R.id.songRowTitle));
        assertEquals(rest, titles(controller(device).getPlayList().getValue()));
    }

    @Test
    public void playNextGoesRightAfterThePlayingSongAndAddToQueueAppends() throws Exception {
        Device device = Device.start();
        device.selectTab(1);
        // River Road is at index 2, so play next puts Static Bloom at 3 and add to queue appends
        // Lamplighter after the original last song.
        device.tapRow(ViewIds.songsRecyclerView, R.id.songRowTitle, "River Road");
        songOption(device, "Static Bloom", R.string.play_next);
        songOption(device, "Lamplighter", R.string.add_to_queue);
        device.selectTab(0);

        List<String> queue = asList("Dawn Chorus", "Lamplighter", "River Road", "Static Bloom", "Signal Fire",
                "Slow Harbour", "Static Bloom", "Lamplighter");
        assertEquals(queue, device.rows(QUEUE, R.id.songRowTitle));
        assertEquals(queue, titles(ObjectStorage.readObject("now_playing_list", RuntimeEnvironment.getApplication())));
        // Inserting around the playing song must leave the highlight on River Road.
        assertEquals(asList("River Road"), highlighted(device));
    }

    @Test
    public void aSongDeletedFromThePhoneDisappearsFromTheTab() throws Exception {
        // The test works on copies of the stub songs in a JUnit temporary folder, and the library
        // is read from the copied songs.txt.
        File songs = tmp.newFolder();
        for (File f : new File("stubs/songs").listFiles()) {
            Files.copy(f.toPath(), new File(songs, f.getName()).toPath());
        }
        Host.installMediaLibrary(Host.readSongList(new File(songs, "songs.txt")));
        Host.grantStorage();
        Device device = new Device();
        device.launch();

        device.selectTab(1);
        songOption(device, "River Road", R.string.delete_from_phone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(500);
        device.selectTab(0);
        assertEquals(asList("Dawn Chorus", "Lamplighter", "Signal Fire", "Slow Harbour", "Static Bloom"),
                device.rows(QUEUE, R.id.songRowTitle));
    }

    @Test
    public void removeSongTakesOutTheOneRowOrEveryRowOfItsPath() throws Exception {
        // All four songs get the path "/m/" plus their title, so inPlaylist shares a's path even
        // though it carries a playlist id.
        SongData a = song("a"), b = song("b"), c = song("c"), inPlaylist = song("a");
        inPlaylist.setPlaylistId(7);
        ArrayList<SongData> list = new ArrayList<>(asList(a, b, inPlaylist, c, a));
        SongsRecyclerAdapter adapter = new SongsRecyclerAdapter(list, RuntimeEnvironment.getApplication(), false, 5);

        // b occurs once, so only its single row goes.
        adapter.removeSong(b);
        assertEquals(asList(a, inPlaylist, c, a), list);
        // Removing a takes out every row with path /m/a, both copies of a and inPlaylist, leaving
        // only c. The asserts read the caller's list, so the adapter edits that list itself.
        adapter.removeSong(a);
        assertEquals(asList(c), list);
        assertEquals(1, adapter.getItemCount());
    }

    @Test
    public void withDuplicatedPathsOnlyThePlayingRowIsHighlighted() throws Exception {
        Device device = Device.start();
        device.selectTab(1);
        // Adding Dawn Chorus again gives it rows at 0 and 6 with the same path.
        songOption(device, "Dawn Chorus", R.string.add_to_queue);
        device.selectTab(0);

        RecyclerView list = device.view(QUEUE);
        // Tapping row 6 must set the position to 6 and highlight only that row, so the highlight
        // follows the position, not the path.
        Device.click(list.getChildAt(6));
        assertEquals(6, controller(device).getSongPosition());
        assertFalse(isHighlighted(device, list.getChildAt(0)));
        assertTrue(isHighlighted(device, list.getChildAt(6)));
    }

    private static PlaybackController controller(Device device) {
        // The controller is the one the application's component hands out, the same one the
        // activity works with.
        return ((BaseApplication) device.activity.getApplication()).getAppComponent().getController();
    }

    private static SongData song(String title) {
        // The path is built from the title, so equal titles mean equal paths.
        return new SongData(0, 0, title, "Ann", "/m/" + title, "Hits", "00:01");
    }

    private static List<String> titles(Object songs) {
        List<String> titles = new ArrayList<>();
        for (Object s : (List<?>) songs) {
            titles.add(((SongData) s).getSongTitle());
        }
        return titles;
    }

    private static boolean isHighlighted(Device device, View row) {
        // Only ColorDrawable backgrounds can count as highlighted, and their colour is compared to
        // the controller's current accent value.
        return row.getBackground() instanceof ColorDrawable
                && ((ColorDrawable) row.getBackground()).getColor() == controller(device).getAccentColor().getValue();
    }

    /** The titles of the queue's rows shown in the accent colour. */
    private static List<String> highlighted(Device device) {
        RecyclerView list = device.view(QUEUE);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (isHighlighted(device, list.getChildAt(i))) {
                titles.add(((TextView) list.getChildAt(i).findViewById(R.id.songRowTitle)).getText().toString());
            }
        }
        return titles;
    }

    private static View row(RecyclerView list, String title) {
        // Only attached children are searched, so a row scrolled off screen throws AssertionError
        // just like a missing one.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.songRowTitle)).getText().toString().equals(title)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** Opens the options of a row of the Songs tab and picks the option with the given label. */
    private static void songOption(Device device, String title, int label) throws Exception {
        // The dialog's options are matched by their label string from resources, not by position,
        // so a change in option order does not break the tests.
        Device.click(row(device.view(ViewIds.songsRecyclerView), title).findViewById(R.id.songOptionsView));
        ListView options = ShadowDialog.getLatestDialog().findViewById(R.id.playlistList);
        for (int i = 0; i < options.getChildCount(); i++) {
            View option = options.getChildAt(i);
            if (((TextView) option.findViewById(R.id.item_option)).getText().toString().equals(device.activity.getString(label))) {
                options.performItemClick(option, i, i);
                Host.run(500);
                return;
            }
        }
        throw new AssertionError("no option " + device.activity.getString(label));
    }

    /** A finger goes down at (x, y) on the list, moves by (dx, dy) in ten steps and lifts. */
    private static void gesture(RecyclerView list, float x, float y, float dx, float dy) throws Exception {
        // Every event shares the same down time. Twelve events are sent: a down at i = 0, ten
        // moves, and an up at i = 11. The step is capped at 10, so the up lands at the full
        // offset; with dx = 100 the moves are at 10, 20 … 100 and the up at 100.
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= 11; i++) {
            int step = Math.min(i, 10);
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                    i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE,
                    x + dx * step / 10, y + dy * step / 10, 0);
            list.dispatchTouchEvent(event);
            event.recycle();
            Host.run(20);
        }
        Host.run(1000);
    }

    /** Drags the row at position from by its handle to position to. */
    private static void drag(RecyclerView list, int from, int to) throws Exception {
        // x is the centre of the songOptionsView handle, offset by the row's left, and y is the
        // row's vertical centre. For a drag from 0 to 2 with rows 100 px high, the finger moves
        // 225 px down, a quarter row beyond the target row's top.
        View row = list.getChildAt(from);
        View handle = row.findViewById(R.id.songOptionsView);
        gesture(list, row.getLeft() + handle.getLeft() + handle.getWidth() / 2f, row.getTop() + row.getHeight() / 2f, 0,
                (to - from + 0.25f) * row.getHeight());
    }

    private static void swipe(RecyclerView list, View row) throws Exception {
        // The swipe starts a quarter of the way across the row and moves 0.7 of its width to the
        // right. On a 400 px row it goes from x = 100 to x = 380.
        gesture(list, row.getWidth() / 4f, row.getTop() + row.getHeight() / 2f, row.getWidth() * 0.7f, 0);
    }
}
