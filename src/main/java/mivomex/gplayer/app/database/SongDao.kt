/*
 * Reads one playlist's songs in id order, and inserts or deletes single SongData rows. None of
 * these returns LiveData, so callers must run them off the main thread.
 */
package mivomex.gplayer.app.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import app.model.SongData

/** The songs saved in playlists. */
@Dao
interface SongDao {
    @Query("SELECT * FROM SongData WHERE playlistId = :playlistId ORDER BY id")
    fun getPlaylistSongs(playlistId: String): List<SongData>

    @Insert
    fun insert(song: SongData): Long

    @Delete
    fun deleteSong(song: SongData)
}
