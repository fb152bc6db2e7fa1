/*
 * Room access to PlaylistModel: an observable list sorted by name regardless of case, an insert
 * that returns the new row id, and a delete by primary key.
 */
package mivomex.gplayer.app.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query

@Dao
interface PlaylistDao {
    @Query("SELECT * FROM PlaylistModel ORDER BY name COLLATE NOCASE")
    fun getAll(): LiveData<List<PlaylistModel>>

    @Insert
    fun insert(playlist: PlaylistModel): Long

    @Delete
    fun delete(playlist: PlaylistModel)
}
