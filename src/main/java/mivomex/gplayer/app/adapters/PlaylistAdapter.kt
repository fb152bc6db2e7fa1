/*
 * Binds PlaylistModel rows in one of two modes, fixed for the adapter's life by whether songData
 * is null. In both modes every action is passed on to MainActivity. In dialog mode the rows only
 * pick a target playlist. In list mode they open a playlist or delete it.
 */
package mivomex.gplayer.app.adapters

import android.app.Activity
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import mivomex.gplayer.app.R
import mivomex.gplayer.app.database.PlaylistModel
import mivomex.gplayer.app.ui.activities.MainActivity
import app.model.ActionType
import app.model.SongData

/**
 * With a song (the "add to playlist" dialog) a tap saves that song to the tapped playlist and
 * no delete button shows. Without one (the Playlists tab) a tap opens the playlist in the
 * sub-view and the button deletes it.
 */
class PlaylistAdapter(
    private val playlists: ArrayList<PlaylistModel>,
    private val activity: Activity,
    private val songData: SongData?
) : RecyclerView.Adapter<PlaylistAdapter.RecyclerViewHolder>() {

    override fun getItemCount(): Int = playlists.size

    override fun onBindViewHolder(holder: RecyclerViewHolder, position: Int) {
        holder.nameView.text = playlists[position].name

        if (songData != null) {
            holder.deleteButton.visibility = View.GONE
            holder.playlistItemView.setOnClickListener {
                // The id is written into the passed SongData object itself before
                // saveSongToPlaylist receives it. That links the song to the tapped playlist
                // through playlistId, as PlaylistModel describes. A second tap overwrites the id
                // in the same object.
                songData.playlistId = playlists[holder.adapterPosition].id
                (activity as MainActivity).saveSongToPlaylist(songData)
            }
        } else {
            holder.deleteButton.visibility = View.VISIBLE
            holder.playlistItemView.setOnClickListener {
                // Read through adapterPosition at click time. The PlaylistModel itself becomes the
                // action's value and its name becomes the sub-view title.
                val playlist = playlists[holder.adapterPosition]
                (activity as MainActivity).initSubView(ActionType("playlists", playlist), playlist.name)
            }
            // This adapter's own list is not changed here. In PlaylistsFragment, the row
            // disappears when Room's LiveData emits the new list and a fresh adapter is bound.
            holder.deleteButton.setOnClickListener {
                (activity as MainActivity).deletePlaylist(playlists[holder.adapterPosition])
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.playlist_item, parent, false)
        return RecyclerViewHolder(view)
    }

    inner class RecyclerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameView: TextView = itemView.findViewById(R.id.playlistName)
        val deleteButton: ImageButton = itemView.findViewById(R.id.deletePlaylistBtn)
        val playlistItemView: View = itemView.findViewById(R.id.playlistItemView)

        init {
            nameView.typeface = Typeface.createFromAsset(activity.assets, "fonts/Font-SemiBold.ttf")
        }
    }
}
