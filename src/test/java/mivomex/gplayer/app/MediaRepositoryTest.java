/*
 * Robolectric tests check how MediaRepository turns media-provider rows into album and song
 * models. Before each test, Host installs an empty library, so only rows added by the test exist.
 * Songs are added through MediaLibraryProvider, or inserted raw with ContentValues when a row must
 * lack the music flag.
 */
package mivomex.gplayer.app;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.Collections;

import app.media.MediaRepository;
import app.model.AlbumData;
import app.model.SongData;
import mivomex.gplayer.app.host.Host;
import mivomex.gplayer.app.host.MediaLibraryProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MediaRepositoryTest {
    private ContentResolver resolver;
    private MediaRepository repository;

    @Before
    public void emptyLibrary() {
        Host.installMediaLibrary(Collections.emptyList());
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        repository = new MediaRepository(RuntimeEnvironment.getApplication());
    }

    @Test
    public void albumsOfOneNameMergeAndSumTheirSongCounts() {
        // Three songs share album Hits across two artists, and one is on Other. Grouping is by
        // album name alone, so Hits must count 3 songs and Other 1.
        MediaLibraryProvider.addSong(resolver, "/m/1.mp3", "One", "Ann", "Hits", "Pop", 1000);
        MediaLibraryProvider.addSong(resolver, "/m/2.mp3", "Two", "Ann", "Hits", "Pop", 1000);
        MediaLibraryProvider.addSong(resolver, "/m/3.mp3", "Three", "Bob", "Hits", "Pop", 1000);
        MediaLibraryProvider.addSong(resolver, "/m/4.mp3", "Four", "Cid", "Other", "Pop", 1000);

        ArrayList<AlbumData> albums = repository.getAlbums();

        assertEquals(2, albums.size());
        assertEquals("Hits", albums.get(0).getAlbumName());
        assertEquals(3, albums.get(0).getAlbumSongCount());
        assertEquals(1, albums.get(1).getAlbumSongCount());
    }

    @Test
    public void songsShowTheirDurationInMinutesAndSecondsAndOnlyMusicIsListed() {
        MediaLibraryProvider.addSong(resolver, "/m/a.mp3", "A", "Ann", "Hits", "Pop", 215000);
        MediaLibraryProvider.addSong(resolver, "/m/b.mp3", "B", "Ann", "Hits", "Pop", 3725000);
        // A raw row with is_music set to 0 stands for a non-music audio file, which getAllSongs
        // must leave out.
        ContentValues notMusic = new ContentValues();
        notMusic.put("_data", "/m/ring.ogg");
        notMusic.put("title", "Bell");
        notMusic.put("is_music", 0);
        resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, notMusic);

        ArrayList<SongData> songs = repository.getAllSongs();

        assertEquals(asList("A", "B"), asList(songs.get(0).getSongTitle(), songs.get(1).getSongTitle()));
        // 215000 ms is 215 s, which is 3 min 35 s, giving "03:35". 3725000 ms is 62 min 5 s,
        // giving "62:05", so minutes are not carried into hours.
        assertEquals(asList("03:35", "62:05"), asList(songs.get(0).getSongDuration(), songs.get(1).getSongDuration()));
        assertEquals(2, songs.size());
    }
}
