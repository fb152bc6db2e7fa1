/*
 * Reads the device audio library through MediaStore's content provider and turns its rows into
 * SongData, AlbumData, ArtistData and GenreData lists, while playlist songs come from AppDatabase
 * instead. The MediaStore queries run on the context's ContentResolver and walk the cursor row by
 * row. Song rows go through cursorToSong, which formats the stored duration as mm:ss. Genre
 * members are fetched as bare ids and rebuilt one query per id through readSongs and
 * querySongById. Most queries catch any exception, print it and return what was collected so far,
 * so callers get an empty or partial list instead of an error.
 */
package app.media;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import app.model.AlbumData;
import app.model.ArtistData;
import app.model.GenreData;
import app.model.SongData;

import mivomex.gplayer.app.database.AppDatabase;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class MediaRepository {
    /**
     * Used to reach the ContentResolver and the AppDatabase instance.
     */
    private Context context;

    public MediaRepository(Context ctx) {
        super();
        this.context = ctx;
    }

    /**
     * Returns a SongData built from default values when the cursor is null or no row has this id.
     * The cursor is closed here.
     */
    private final SongData querySongById(int songId) {
        // Selection arguments are strings, so the id is passed as its decimal text.
        Cursor cursor = this.context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"_id", "artist", "title", "album", "duration", "_data"}, "_id=?", new String[]{String.valueOf(songId)}, null);
        // Empty song with every field left at its default value
        SongData song = new SongData(0L, 0L, null, null, null, null, null, 127, null);
        // getCount guards moveToFirst on an empty result, and only the first row is read.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            song = this.cursorToSong(cursor);
        }
        if (cursor != null) {
            cursor.close();
        }
        return song;
    }

    /**
     * Precondition: the cursor already sits on a valid row, because the do-while reads before it
     * advances; getSongsByGenre ensures this with moveToFirst. Only _id is read here, and each
     * song is rebuilt with its own query, so a genre of 50 members costs 50 further queries. The
     * cursor it receives is closed here.
     */
    private final ArrayList<SongData> readSongs(Cursor cursor) {
        ArrayList<SongData> songs = new ArrayList<>();

        do {
            long songId = cursor.getLong(cursor.getColumnIndex("_id"));
            songs.add(this.querySongById((int)songId));
        } while(cursor.moveToNext());

        cursor.close();
        return songs;
    }

    /**
     * Reads the current row without moving the cursor, so callers position it first. Columns are
     * found by name, so the cursor must include _data, artist, album, title and duration, or the
     * lookup gives -1 and the read throws. A null title, artist, data or album throws through the
     * checks below.
     */
    private final SongData cursorToSong(Cursor cur) {
        cur.getLong(cur.getColumnIndex("_id"));
        String data = cur.getString(cur.getColumnIndex("_data"));
        String artist = cur.getString(cur.getColumnIndex("artist"));
        String album = cur.getString(cur.getColumnIndex("album"));
        String title = cur.getString(cur.getColumnIndex("title"));
        // Duration is stored as a millisecond string: "125000" becomes 125000 and formats as
        // "02:05".
        String duration = MediaUtils.INSTANCE.formatDuration(Integer.parseInt(cur.getString(cur.getColumnIndex("duration"))));
        Intrinsics.checkExpressionValueIsNotNull(title, "title");
        Intrinsics.checkExpressionValueIsNotNull(artist, "artist");
        Intrinsics.checkExpressionValueIsNotNull(data, "data");
        Intrinsics.checkExpressionValueIsNotNull(album, "album");
        return new SongData(0L, 0L, title, artist, data, album, duration);
    }

    /**
     * Lists albums sorted by name ignoring case, merging rows that share a name into one entry
     * that keeps the first row's id, art and artist. Rows "Hits" with 5 songs and "Hits" with 3
     * give one "Hits" entry with 8. An exception outside the art lookup ends the scan and returns
     * the albums gathered so far.
     */
    public final ArrayList<AlbumData> getAlbums() {
        ArrayList<AlbumData> albumsList = new ArrayList<>();

        try {
            Cursor cursor = this.context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, new String[]{"_id", "artist", "album", "numsongs", "album_art"}, null, null, "album COLLATE NOCASE ASC");
            if (cursor != null && cursor.getCount() > 0) {
                while(cursor.moveToNext()) {
                    long albumId = cursor.getLong(cursor.getColumnIndex("_id"));
                    String albumName = cursor.getString(cursor.getColumnIndex("album"));
                    int totalNumberSong = cursor.getInt(cursor.getColumnIndex("numsongs"));
                    String artistName = cursor.getString(cursor.getColumnIndex("artist"));
                    String albumArt = null;

                    try {
                        albumArt = cursor.getString(cursor.getColumnIndex("album_art"));
                        Intrinsics.checkExpressionValueIsNotNull(albumArt, "cur.getString(cur.getCol….Audio.Albums.ALBUM_ART))");
                    } catch (Exception e) {
                        Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");
                        albumArt = ContentUris.withAppendedId(albumArtUri, albumId).toString();
                        Intrinsics.checkExpressionValueIsNotNull(albumArt, "ContentUris.withAppended…kUri, albumId).toString()");
                    }

                    // Albums with the same name are merged and their song counts summed
                    boolean isNewAlbum = true;
                    if (!albumsList.isEmpty()) {
                        Iterator<AlbumData> iterator = albumsList.iterator();

                        while(iterator.hasNext()) {
                            AlbumData it = iterator.next();
                            // areEqual treats two null names as equal.
                            if (Intrinsics.areEqual(it.getAlbumName(), albumName)) {
                                isNewAlbum = false;
                                break;
                            }
                        }
                    }

                    if (isNewAlbum) {
                        Intrinsics.checkExpressionValueIsNotNull(albumName, "albumName");
                        Intrinsics.checkExpressionValueIsNotNull(artistName, "albumArtist");
                        albumsList.add(new AlbumData((int)albumId, albumName, albumArt, artistName, totalNumberSong));
                    } else {
                        // A matching entry was already found above, so index always ends up set
                        // and the update below runs.
                        int index = -1;
                        int position = 0;
                        Iterator<AlbumData> albumIterator = albumsList.iterator();

                        while(albumIterator.hasNext()) {
                            AlbumData it = albumIterator.next();
                            if (Intrinsics.areEqual(it.getAlbumName(), albumName)) {
                                index = position;
                                break;
                            }

                            ++position;
                        }

                        if (index > -1) {
                            AlbumData listData = albumsList.get(index);
                            Intrinsics.checkExpressionValueIsNotNull(listData, "albumsList[index]");
                            // This row's song count is added to the stored entry's count.
                            listData.setAlbumSongCount(totalNumberSong + listData.getAlbumSongCount());
                            albumsList.set(index, listData);
                        }
                    }
                }
            }

            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return albumsList;
    }

    /**
     * Lists one genre's members by title ignoring case. The members cursor is only read for _id,
     * and readSongs rebuilds each song from the main audio table. Returns an empty list when no
     * cursor comes back or the genre has no members.
     */
    public final ArrayList<SongData> getSongsByGenre(long genreID) {
        ArrayList<SongData> songs = new ArrayList<>();
        String[] projection = new String[]{"_id", "title", "artist", "album_id"};
        Uri uri_genre = MediaStore.Audio.Genres.Members.getContentUri("external", genreID);
        Cursor cursor = this.context.getContentResolver().query(uri_genre, projection, null, null, "title COLLATE NOCASE ASC");
        // moveToFirst both tests for rows and positions the cursor as readSongs requires.
        return cursor != null && cursor.moveToFirst() ? this.readSongs(cursor) : songs;
    }

    /**
     * Matches the album column exactly through a bound argument, so songs from different albums
     * with the same name all come back. A null name throws before the query. The null projection
     * returns every column, which cursorToSong needs.
     */
    public final ArrayList<SongData> getSongsByAlbum(String albumName) {
        Intrinsics.checkParameterIsNotNull(albumName, "albumName");
        ArrayList<SongData> songs = new ArrayList<>();
        String[] selectionArgs = new String[]{albumName};
        Cursor cursor = this.context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "album=?", selectionArgs, "title COLLATE NOCASE ASC");

        try {
            if (cursor != null) {
                // A new cursor starts before the first row, so moveToNext covers an empty result
                // as well.
                while(cursor.moveToNext()) {
                    songs.add(this.cursorToSong(cursor));
                }
            }

            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return songs;
    }

    /**
     * Only rows whose is_music column is non-zero, sorted by title ignoring case. If cursorToSong
     * throws on a row, for example on a null title or duration, the songs read before it are
     * returned.
     */
    public final ArrayList<SongData> getAllSongs() {
        ArrayList<SongData> songs = new ArrayList<>();

        try {
            Cursor cursor = this.context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "is_music!= 0", null, "title COLLATE NOCASE ASC");
            if (cursor != null) {
                while(cursor.moveToNext()) {
                    songs.add(this.cursorToSong(cursor));
                }
            }

            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return songs;
    }

    public final ArrayList<SongData> getSongsByArtist(String artistName) {
        Intrinsics.checkParameterIsNotNull(artistName, "artistName");
        ArrayList<SongData> songs = new ArrayList<>();
        String[] selectionArgs = new String[]{artistName};
        // Filters on the artist_id column with the given string as the bound argument, sorted by
        // title ignoring case.
        Cursor cursor = this.context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "artist_id=?", selectionArgs, "title COLLATE NOCASE ASC");

        try {
            if (cursor != null) {
                while(cursor.moveToNext()) {
                    songs.add(this.cursorToSong(cursor));
                }
            }

            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return songs;
    }

    /**
     * Artists sorted by name ignoring case, with track and album counts as MediaStore reports
     * them. A null artist name throws into the catch and ends the list there.
     */
    public final ArrayList<ArtistData> getArtists() {
        ArrayList<ArtistData> list = new ArrayList<>();

        try {
            Cursor cursor = this.context.getContentResolver().query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, new String[]{"_id", "artist", "number_of_tracks", "number_of_albums"}, null, null, "artist COLLATE NOCASE ASC");
            if (cursor != null) {
                while(cursor.moveToNext()) {
                    int artistId = cursor.getInt(cursor.getColumnIndex("_id"));
                    String artistName = cursor.getString(cursor.getColumnIndex("artist"));
                    int noOfTracks = cursor.getInt(cursor.getColumnIndex("number_of_tracks"));
                    int noOfAlbums = cursor.getInt(cursor.getColumnIndex("number_of_albums"));
                    Intrinsics.checkExpressionValueIsNotNull(artistName, "artistName");
                    list.add(new ArtistData(artistId, artistName, noOfTracks, noOfAlbums));
                }
            }

            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Playlist songs come from the app database, not MediaStore. A null database instance throws a
     * NullPointerException, and errors from the DAO are not caught here.
     */
    public final ArrayList<SongData> getSongsByPlaylist(String playlistId) {
        Intrinsics.checkParameterIsNotNull(playlistId, "playlistId");
        AppDatabase database = AppDatabase.Companion.getInstance(this.context);
        if (database == null) {
            Intrinsics.throwNpe();
        }

        List<SongData> songList = database.getSongDao().getPlaylistSongs(playlistId);
        // Copied into an ArrayList to match the return type of the other queries.
        return new ArrayList<>(songList);
    }

    /**
     * The ids returned here are the values getSongsByGenre takes. A null genre name throws into
     * the catch and ends the list there.
     */
    public final ArrayList<GenreData> getGenres() {
        ArrayList<GenreData> genres = new ArrayList<>();

        try {
            Cursor cursor = this.context.getContentResolver().query(MediaStore.Audio.Genres.getContentUri("external"), new String[]{"_id", "name"}, null, null, "name COLLATE NOCASE ASC");
            if (cursor != null) {
                while(cursor.moveToNext()) {
                    long genreId = cursor.getLong(cursor.getColumnIndex("_id"));
                    String genreName = cursor.getString(cursor.getColumnIndex("name"));
                    Intrinsics.checkExpressionValueIsNotNull(genreName, "genreName");
                    genres.add(new GenreData(genreId, genreName));
                }
            }

            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return genres;
    }
}
