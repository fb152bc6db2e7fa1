/*
 * Robolectric tests cover two storage helpers. MediaUtils.deleteFromMediaStore removes provider
 * rows by file path and reports whether it found one. ObjectStorage writes a list under a name and
 * reads it back from the application context.
 */
package mivomex.gplayer.app;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;

import app.media.MediaUtils;
import app.media.ObjectStorage;
import app.model.SongData;
import mivomex.gplayer.app.host.Host;
import mivomex.gplayer.app.host.MediaLibraryProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MediaStorageTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void deleteFromMediaStoreRemovesTheRowOfThatPathAndTellsWhetherThereWasOne() {
        Host.installMediaLibrary(Collections.emptyList());
        MediaLibraryProvider.addSong(context.getContentResolver(), "/m/a.mp3", "A", "Ann", "Hits", "Pop", 1000);
        MediaLibraryProvider.addSong(context.getContentResolver(), "/m/b.mp3", "B", "Ann", "Hits", "Pop", 1000);

        // The first delete finds the row and returns true. The second finds nothing for that path
        // and returns false.
        assertTrue(MediaUtils.deleteFromMediaStore(context, "/m/a.mp3"));
        assertFalse(MediaUtils.deleteFromMediaStore(context, "/m/a.mp3"));
        // Reading the _data column back shows that only b's row is left, so the delete matched one
        // path and not every row.
        try (Cursor rest = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_data"}, null, null, null)) {
            assertTrue(rest.moveToFirst());
            assertEquals("/m/b.mp3", rest.getString(0));
            assertEquals(1, rest.getCount());
        }
    }

    @Test
    public void objectStorageReadsBackWhatItWroteAndAMissingFileIsNotFound() {
        ArrayList<SongData> songs = new ArrayList<>();
        songs.add(new SongData(1, 0, "Dawn Chorus", "Ada Lark", "/m/1.wav", "First Light", "03:04"));
        ObjectStorage.writeObject(songs, "songs_list", context);

        // The list read back must compare equal to the list written under the same name.
        assertEquals(songs, ObjectStorage.readObject("songs_list", context));
        // A name that was never written must fail with FileNotFoundException rather than return
        // null or an empty list.
        assertThrows(FileNotFoundException.class, () -> ObjectStorage.readObject("albums_list", context));
    }
}
