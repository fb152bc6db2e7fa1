// Stand-in for the device's media library (MediaStore's audio tables, absent under Robolectric): a ContentProvider for
// authority "media" on an in-memory SQLite database, whose albums, artists and genres follow the media rows.
package mivomex.gplayer.app.host;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.MediaStore;

public class MediaLibraryProvider extends ContentProvider {
    private static final int MEDIA = 0, MEDIA_ITEM = 1, GENRE_MEMBERS = 5;
    // Any volume ("external", or "internal" for paths outside shared storage); any authority, as RingtoneManager
    // prefixes a user id ("0@media")
    private static final String[] PATHS = {"*/audio/media", "*/audio/media/#", "*/audio/albums", "*/audio/artists",
            "*/audio/genres", "*/audio/genres/#/members"};
    private static final String[] TABLES = {"media", "media", "albums", "artists", "genres", "media"};
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        for (int i = 0; i < PATHS.length; i++) {
            MATCHER.addURI("*", PATHS[i], i);
        }
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // A null name keeps the database in memory, so the library lasts only as long as this
        // provider object, unlike the device's media database, which is stored on disk.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title TEXT, artist TEXT,"
                        + " album TEXT, duration INTEGER, is_music INTEGER DEFAULT 1, artist_id INTEGER, album_id INTEGER,"
                        + " genre TEXT, genre_id INTEGER, _size INTEGER, mime_type TEXT, is_alarm INTEGER DEFAULT 0,"
                        + " is_ringtone INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0)");
                // Same artist -> same artist_id, same album and artist -> same album_id, same genre -> same genre_id
                db.execSQL("CREATE TRIGGER media_ids AFTER INSERT ON media BEGIN UPDATE media SET"
                        + " artist_id = COALESCE(NEW.artist_id, (SELECT artist_id FROM media WHERE artist IS NEW.artist"
                        + " AND _id != NEW._id), (SELECT IFNULL(MAX(artist_id), 0) + 1 FROM media)),"
                        + " album_id = COALESCE(NEW.album_id, (SELECT album_id FROM media WHERE album IS NEW.album"
                        + " AND artist IS NEW.artist AND _id != NEW._id), (SELECT IFNULL(MAX(album_id), 0) + 1 FROM media)),"
                        + " genre_id = COALESCE(NEW.genre_id, (SELECT genre_id FROM media WHERE genre IS NEW.genre"
                        + " AND _id != NEW._id), (SELECT IFNULL(MAX(genre_id), 0) + 1 FROM media))"
                        + " WHERE _id = NEW._id; END");
                db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album, artist, COUNT(*) AS numsongs,"
                        + " NULL AS album_art FROM media WHERE album IS NOT NULL GROUP BY album_id");
                db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist, COUNT(*) AS number_of_tracks,"
                        + " COUNT(DISTINCT album) AS number_of_albums FROM media WHERE artist IS NOT NULL GROUP BY artist_id");
                db.execSQL("CREATE VIEW genres AS SELECT genre_id AS _id, genre AS name FROM media"
                        + " WHERE genre IS NOT NULL GROUP BY genre_id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** Adds one song as the device's scanner would; returns its content://media/external/audio/media/<id> uri. */
    public static Uri addSong(ContentResolver resolver, String path, String title, String artist, String album,
                              String genre, long durationMs) {
        ContentValues values = new ContentValues();
        values.put("_data", path);
        values.put("title", title);
        values.put("artist", artist);
        values.put("album", album);
        values.put("genre", genre);
        values.put("duration", durationMs);
        return resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    private static int match(Uri uri) {
        int code = MATCHER.match(uri);
        if (code < 0) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        return code;
    }

    /** An item uri (media/<id>, genres/<id>/members) adds its id to the caller's selection. */
    private static String where(int code, String selection) {
        return code == MEDIA_ITEM ? DatabaseUtils.concatenateWhere(selection, "_id=?")
                : code == GENRE_MEMBERS ? DatabaseUtils.concatenateWhere(selection, "genre_id=?") : selection;
    }

    private static String[] whereArgs(int code, Uri uri, String[] selectionArgs) {
        return code == MEDIA_ITEM || code == GENRE_MEMBERS
                ? DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getPathSegments().get(3)})
                : selectionArgs;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int code = match(uri);
        return helper.getReadableDatabase().query(TABLES[code], projection, where(code, selection),
                whereArgs(code, uri, selectionArgs), null, null, sortOrder);
    }

    /** RingtoneManager accepts only audio: an item answers with its mime_type. */
    @Override
    public String getType(Uri uri) {
        // Only item uris get a type here, and directory uris such as audio/media give null, unlike
        // the device's media provider, which answers them with a directory type.
        if (match(uri) != MEDIA_ITEM) {
            return null;
        }
        try (Cursor cursor = query(uri, new String[]{"mime_type"}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (match(uri) != MEDIA) {
            throw new UnsupportedOperationException("Read-only uri " + uri);
        }
        return ContentUris.withAppendedId(uri, helper.getWritableDatabase().insert("media", null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int code = match(uri);
        if (code > MEDIA_ITEM) {
            throw new UnsupportedOperationException("Read-only uri " + uri);
        }
        return helper.getWritableDatabase().delete("media", where(code, selection), whereArgs(code, uri, selectionArgs));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Every update is refused, unlike the device's MediaStore, which lets an app change rows
        // of audio it may write.
        throw new UnsupportedOperationException("Read-only uri " + uri);
    }
}
