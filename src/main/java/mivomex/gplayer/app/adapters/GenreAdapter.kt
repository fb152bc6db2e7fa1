/*
 * Binds each GenreData to an inflated genre card that shows the genre's name in the bold asset
 * font. A tap goes to MainActivity.initSubView with a "genres" action that carries the tapped
 * genre and uses its name as the title. The activity must be a MainActivity for the cast in the
 * click to succeed.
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
import app.model.GenreData

/**
 * One row per genre; a tap opens the genre's songs in the sub-view.
 */
class GenreAdapter(
    private val genresList: ArrayList<GenreData>,
    private val activity: Activity
) : RecyclerView.Adapter<GenreAdapter.RecyclerViewHolder>() {

    override fun getItemCount(): Int = genresList.size

    override fun onBindViewHolder(holder: RecyclerViewHolder, position: Int) {
        holder.nameView.text = genresList[position].genreName

        holder.cardView.setOnClickListener {
            // Looked up at click time through adapterPosition, so the tap opens the genre the row
            // shows now rather than the one it was first bound to.
            val item = genresList[holder.adapterPosition]
            (activity as MainActivity).initSubView(ActionType("genres", item), item.genreName)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.genre_card_view, parent, false)
        return RecyclerViewHolder(view)
    }

    /**
     * The class is inner so that init can reach the adapter's activity for its assets. The bold
     * font is loaded once for each created holder, not on each bind.
     */
    inner class RecyclerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameView: TextView = itemView.findViewById(R.id.genreName)
        val cardView: CardView = itemView.findViewById(R.id.mainGenreItemView)

        init {
            nameView.setTypeface(null, Typeface.BOLD)
            nameView.typeface = Typeface.createFromAsset(activity.assets, "fonts/Font-Bold.ttf")
        }
    }
}
