/*
 * Binds a list of AlbumData to album cards in a RecyclerView. Each card shows the name, the
 * artist, a song count and the cover, which Glide loads. Tapping a card opens the album's sub view
 * through MainActivity.initSubView. Holders are inflated from album_card_view and set their fonts
 * once when created, so binding only fills in values.
 */
package mivomex.gplayer.app.adapters

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import mivomex.gplayer.app.R
import mivomex.gplayer.app.ui.activities.MainActivity
import app.model.ActionType
import app.model.AlbumData

/**
 * ctx must be the MainActivity itself, because the card click casts it; any other Context throws
 * ClassCastException on the first tap.
 */
class AlbumsAdapter(
    private val albumsList: ArrayList<AlbumData>,
    private val ctx: Context
) :
    RecyclerView.Adapter<AlbumsAdapter.RecyclerViewHolder>() {

    override fun getItemCount(): Int {
        return albumsList.size
    }

    override fun onBindViewHolder(holder: RecyclerViewHolder, position: Int) {
        val albumData = albumsList[position]
        val albumName = albumData.albumName
        val albumCoverArt = albumData.albumCoverArt
        val albumArtistName = albumData.albumArtist
        val tracksCount = albumData.albumSongCount

        holder.nameView.text = albumName
        holder.artistView.text = albumArtistName

        // 0 and 1 take the singular string and every other count takes the plural: 1 gives "1 "
        // plus song, and 12 gives "12 " plus songs.
        val tracks =
            if (tracksCount == 1 || tracksCount == 0) "$tracksCount " + ctx.getString(R.string.song)
            else "$tracksCount " + ctx.getString(R.string.songs)
        holder.tracksView.text = tracks

        // A null or unreadable cover leaves the album icon placeholder in place. RoundedCorners(1)
        // rounds the corners by one pixel.
        val requestBuilder: RequestBuilder<Drawable> = Glide.with(ctx).load(albumCoverArt)
        requestBuilder.apply(RequestOptions().transform(RoundedCorners(1)).placeholder(R.drawable.ic_baseline_album_24px))
        requestBuilder.into(holder.imageView)
        holder.imageView.scaleType = ImageView.ScaleType.FIT_XY

        // The tap passes the album wrapped in an ActionType tagged "albums", which initSubView
        // stores in the arguments of the sub view fragment.
        holder.cardView.setOnClickListener {
            (ctx as MainActivity).initSubView(
                ActionType("albums", albumsList[position]),
                albumsList[position].albumName
            )
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.album_card_view, parent, false)
        return RecyclerViewHolder(view, ctx, albumsList)
    }

    inner class RecyclerViewHolder(itemView: View, ctx: Context, albums: ArrayList<AlbumData>) : RecyclerView.ViewHolder(itemView) {
        val nameView: TextView = itemView.findViewById(R.id.albumName)
        val artistView: TextView = itemView.findViewById(R.id.albumArtist)
        val tracksView: TextView = itemView.findViewById(R.id.albumTracks)
        val imageView: ImageView = itemView.findViewById(R.id.albumImage)
        val cardView: CardView = itemView.findViewById(R.id.mainAlbumItemView)

        /**
         * The font files are read from assets each time a holder is created. The asset typeface
         * replaces the one set by the bold call just before it.
         */
        init {
            nameView.setTypeface(null, Typeface.BOLD)
            nameView.typeface = Typeface.createFromAsset(ctx.assets, "fonts/Font-Bold.ttf")
            artistView.setTypeface(null, Typeface.BOLD)
            artistView.typeface = Typeface.createFromAsset(ctx.assets, "fonts/Font-SemiBold.ttf")
        }
    }
}
