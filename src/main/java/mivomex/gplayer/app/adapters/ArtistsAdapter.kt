/*
 * Binds each ArtistData in the given list to an inflated artist card, showing its name, a
 * song-count label and a click listener. The click hands the tapped artist to
 * MainActivity.initSubView as an "artists" action, with the artist's name as the title. The
 * adapter never modifies the list, so the list's order is the row order. The activity passed in
 * must be a MainActivity, or the cast in the click throws.
 */
package mivomex.gplayer.app.adapters

import android.app.Activity
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import mivomex.gplayer.app.R
import mivomex.gplayer.app.ui.activities.MainActivity
import app.model.ActionType
import app.model.ArtistData

/**
 * One row per artist with its song count; a tap opens the artist's songs in the sub-view.
 */
class ArtistsAdapter(
    private val artistsList: ArrayList<ArtistData>,
    private val activity: Activity
) : RecyclerView.Adapter<ArtistsAdapter.RecyclerViewHolder>() {

    override fun getItemCount(): Int = artistsList.size

    override fun onBindViewHolder(holder: RecyclerViewHolder, position: Int) {
        val artistData = artistsList[position]
        // A count of 3 reads "3 " followed by the songs string. A count of 1 reads "1 " followed
        // by the song string.
        val tracksCount = artistData.artistSongCount

        holder.nameView.text = artistData.artistName
        // Zero and one take the singular label, as in AlbumsAdapter.
        holder.tracksView.text =
            if (tracksCount == 1 || tracksCount == 0) "$tracksCount " + activity.getString(R.string.song)
            else "$tracksCount " + activity.getString(R.string.songs)

        holder.cardView.setOnClickListener {
            // The row is looked up through adapterPosition when the click happens, not through the
            // position it was bound with, so a row that has moved since binding opens the artist
            // it now shows.
            val item = artistsList[holder.adapterPosition]
            (activity as MainActivity).initSubView(ActionType("artists", item), item.artistName)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.artist_card_view, parent, false)
        return RecyclerViewHolder(view)
    }

    /**
     * The class is inner so that init can reach the adapter's activity for its assets. Both asset
     * fonts are loaded once for each created holder, not on each bind.
     */
    inner class RecyclerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameView: TextView = itemView.findViewById(R.id.artistName)
        val tracksView: TextView = itemView.findViewById(R.id.artistTracks)
        val cardView: CardView = itemView.findViewById(R.id.mainArtistItemView)

        init {
            nameView.setTypeface(null, Typeface.BOLD)
            nameView.typeface = Typeface.createFromAsset(activity.assets, "fonts/Font-Bold.ttf")
            tracksView.typeface = Typeface.createFromAsset(activity.assets, "fonts/Font-SemiBold.ttf")
        }
    }
}
