package mivomex.gplayer.app.database

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

/** A saved playlist; its songs are SongData rows carrying its id as playlistId. */
@Entity
class PlaylistModel : Serializable {
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0
    var name: String = ""
}
