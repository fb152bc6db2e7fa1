/*
 * Shows a list of songs in a RecyclerView, highlights the row whose path matches the hosting
 * MainActivity's current song path, and opens a per-song options dialog from the options icon or a
 * long press. The context must be a MainActivity, because binding, clicks and option choices all
 * cast ctx and call the activity for playback, queue, playlist, sharing, ringtone and deletion.
 * The playSource value fixes behaviour for the whole adapter: source 5 turns the options icon into
 * a drag handle that hands the holder to the ViewHolderListener, and sources 4, 5 and 8 change
 * which options the dialog lists. Swipe and move events from ItemTouchListener are passed on to
 * the activity or to the ItemMoveListener rather than applied to songList here. removeSong and
 * updateSelectedItem change the list and the highlight and notify the RecyclerView themselves.
 */
package mivomex.gplayer.app.adapters

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.SimpleAdapter
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import mivomex.gplayer.app.R
import mivomex.gplayer.app.database.AppDatabase
import app.media.ItemTouchListener
import app.media.ItemTouchHelperViewHolder
import app.listener.ItemMoveListener
import app.listener.ViewHolderListener
import app.model.SongData
import app.model.SongInfo
import mivomex.gplayer.app.ui.activities.MainActivity

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class SongsRecyclerAdapter(
    private val songList: ArrayList<SongData>, private val ctx: Context, animations: Boolean, private val playSource: Int
) : RecyclerView.Adapter<SongsRecyclerAdapter.RecyclerViewHolder>(), ItemTouchListener {

    /**
     * Must be set through setOnStartDragListener before a row from source 5 is touched; otherwise
     * the lateinit access throws.
     */
    private lateinit var onStartDragListener: ViewHolderListener
    /**
     * Must be set through setItemMoved before any move is reported.
     */
    private lateinit var itemMoved: ItemMoveListener
    /**
     * Colour from the last updateSelectedItem call that found a row to highlight.
     */
    private var selectedColor = 0
    /**
     * Every distinct row view that has been bound, added once in onBindViewHolder and never
     * removed, so it holds recycled views rather than one entry per song.
     */
    private val songViewItems: MutableList<RelativeLayout> = ArrayList()
    /**
     * Index of the row chosen by updateSelectedItem; it stays -1 until a lookup succeeds.
     */
    private var highlightPosition = -1
    /**
     * Highest position animated so far; starting at -1 lets position 0 animate on its first bind.
     */
    private var lastPosition = -1
    private var isEnableAnimations: Boolean = animations
    /**
     * Map keys shared by the option rows built in showSongOptions and by the from array that binds
     * them to the option icon and label views.
     */
    private val itemKey = "item"
    private val iconKey = "icon"
    private var selectedSongInfo = SongInfo()


    override fun getItemCount(): Int {
        return songList.size
    }

    /**
     * A swiped row leaves the queue the way "remove from playlist" takes a song out of it.
     */
    override fun onItemDismiss(position: Int) {
        (ctx as MainActivity).removeSongFromPlaylist(songList[position])
    }

    /**
     * Forwards the move of an item to the [ItemMoveListener].
     *
     * @param fromPosition The start position of the moved item.
     * @param toPosition   The resolved position of the moved item.
     */
    override fun onItemMove(fromPosition: Int, toPosition: Int) {
        itemMoved.onItemMove(fromPosition, toPosition)
    }

    fun setItemMoved(itemMoved: ItemMoveListener) {
        this.itemMoved = itemMoved
    }

    /**
     * Assign a [ViewHolderListener] to the [SongsRecyclerAdapter] to start the drag of a ViewHolder.
     */
    fun setOnStartDragListener(onStartDragListener: ViewHolderListener) {
        this.onStartDragListener = onStartDragListener
    }

    /**
     * Removes a song by path. When two or more rows share the path, all of them go and the whole
     * list is refreshed; with exactly one, only that row is removed and animated out. Example:
     * paths A, B, A and removeSong(A) drops both A rows; paths A, B drops index 0 and calls
     * notifyItemRemoved(0). No matching path leaves the list untouched.
     */
    fun removeSong(songData: SongData) {
        val duplicates = ArrayList<SongData>()

        for (s: SongData in songList) {
            if (s.songPath == songData.songPath) {
                duplicates.add(s)
            }
        }

        val dupSize = duplicates.size

        if (dupSize > 1) {

            songList.removeAll { it.songPath == songData.songPath }

            notifyDataSetChanged()

        } else if (dupSize == 1) {
            // The single match is found with indexOf, so it relies on SongData equality rather
            // than the path compared above; if no element is equal, index is -1 and no removal is
            // notified.
            val index = songList.indexOf(songData)
            songList.remove(songData)

            if (index > -1) {
                notifyItemRemoved(index)
            }
        }

    }

    /**
     * Picks the row to highlight for the song now playing. Duplicates are counted against the
     * activity's currentSongPath, and when more than one row has it, indexOf would only find the
     * first, so the position carried in songInfo is used. Example: paths A, B, A with the second A
     * playing gives songPosition 2 instead of 0. With zero or one match the position comes from
     * indexOf, and -1 means nothing changes.
     */
    fun updateSelectedItem(
        songInfo: SongInfo, color: Int
    ) {
        val duplicates = ArrayList<SongData>()

        for (s: SongData in songList) {
            if (s.songPath == (ctx as MainActivity).currentSongPath) {
                duplicates.add(s)
            }
        }

        highlightPosition = if (duplicates.size > 1) {
            songInfo.songPosition
        } else {
            songList.indexOf(songInfo.songData)
        }

        if (highlightPosition > -1) {
            selectedSongInfo = songInfo
            selectedColor = color

            for (item: RelativeLayout in songViewItems) {
                if (item === songViewItems) item.setBackgroundColor(color)
                else item.setBackgroundResource(R.drawable.ripple_effect_normal)
            }

            // Only the chosen row is rebound; onBindViewHolder then applies the highlight by
            // comparing paths.
            notifyItemChanged(highlightPosition)

        }
    }

    /**
     * Clears any running scale animation so a view leaving the screen is not recycled
     * mid-animation.
     */
    override fun onViewDetachedFromWindow(holder: RecyclerViewHolder) {
        holder.clearItemAnimation()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onBindViewHolder(
        holder: RecyclerViewHolder, @SuppressLint("RecyclerView") position: Int
    ) {
        val currentSong: SongData = songList[position]

        val songTitle: String = currentSong.songTitle
        val songArtist: String = currentSong.songArtist
        val songPath: String = currentSong.songPath
        val songDuration: String = currentSong.songDuration

        holder.songNameView.text = songTitle
        holder.songArtistView.text = songArtist
        holder.durationText.text = songDuration


        // The contains check keeps a rebound view from being added twice.
        if (!songViewItems.contains(holder.listItemView)) {
            songViewItems.add(holder.listItemView)
        }


        val currPath = (ctx as MainActivity).currentSongPath


        // Lists from source 5 are reordered by dragging the options view
        if (playSource == 5) {
            holder.songOptionsImageView.setBackgroundResource(R.drawable.ic_view_headline_24px)

            // Pressing down starts the drag at once through the ViewHolderListener; returning
            // false leaves the touch event unconsumed for the view's other handling.
            holder.songOptionsView.setOnTouchListener { _: View, event: MotionEvent ->
                if (event.action == MotionEvent.ACTION_DOWN) {
                    onStartDragListener.onViewHolderSelected(holder)
                }
                false
            }

        } else {
            holder.songOptionsView.setOnClickListener {
                val song = songList[holder.adapterPosition]
                showSongOptions(song, playSource, holder.adapterPosition)
            }
        }


        // Every row whose path equals the playing path is highlighted, so all duplicates of the
        // playing song show the accent colour.
        if (songPath == currPath) {
            holder.listItemView.setBackgroundColor((ctx as MainActivity).artistTextColor)
            holder.songArtistView.setTextColor(ContextCompat.getColor(ctx, R.color.ColorWhite))
        } else {
            // Recycled rows may still hold the highlight colours, so non-playing rows are reset
            // here.
            holder.listItemView.setBackgroundResource(R.drawable.ripple_effect_normal)
            holder.songArtistView.setTextColor(ContextCompat.getColor(ctx, R.color.secondary_text))
        }

        // The listeners read adapterPosition when clicked, not the bind-time position, so they act
        // on the song at the row's current place after moves or removals.
        holder.listItemView.setOnClickListener {
            (ctx as MainActivity).songSelected(
                holder.adapterPosition, songList, playSource, songList[holder.adapterPosition]
            )
        }

        // Returning true consumes the long press so the row's click listener does not also fire.
        holder.listItemView.setOnLongClickListener {
            showSongOptions(songList[holder.adapterPosition], playSource, holder.adapterPosition)
            true
        }


        if (isEnableAnimations) setAnimation(holder.listItemView, position)
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.song_list_item, parent, false
        )
        return RecyclerViewHolder(view)
    }

    /**
     * Scales a row from nothing to full size about its centre over 250 ms. lastPosition only
     * grows, so rows animate the first time they appear while scrolling down and not when scrolled
     * back to; example: after binding 0 to 7, binding 8 animates and rebinding 3 does not.
     */
    private fun setAnimation(viewToAnimate: View, position: Int) {
        // If the bound view wasn't previously displayed on screen, it's animated
        if (position > lastPosition) {

            val anim = ScaleAnimation(
                0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f
            )
            anim.duration = 250
            viewToAnimate.startAnimation(anim)
            lastPosition = position
        }
    }

    /**
     * Builds and shows a dialog listing the actions for one song. The list depends on playSource:
     * most sources get six options, source 4 adds delete from playlist for seven, source 5 drops
     * add to queue for five, and source 8 drops play next and add to queue for four.
     */
    private fun showSongOptions(song: SongData, playSource: Int, position: Int) {
        val songOptionsDialog = Dialog(ctx, R.style.AppCompatAlertDialogStyle)

        songOptionsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        songOptionsDialog.setContentView(R.layout.song_options_view)
        songOptionsDialog.setCancelable(true)

        val songTitle = songOptionsDialog.findViewById<TextView>(R.id.songTitle)
        val songArtist = songOptionsDialog.findViewById<TextView>(R.id.songArtist)

        songTitle.setTypeface(null, Typeface.BOLD)
        songTitle.setTypeface(Typeface.createFromAsset(ctx.assets, "fonts/Font-SemiBold.ttf"))

        songTitle.text = song.songTitle
        songArtist.text = song.songArtist

        val items = ArrayList<HashMap<String, String>>()

        if (playSource != 8) {
            val item1 = HashMap<String, String>()
            item1[itemKey] = ctx.getString(R.string.play_next)
            // Icons are stored as the resource id in text form; SimpleAdapter parses such a string
            // as a resource id when binding it to the ImageView.
            item1[iconKey] = R.drawable.ic_baseline_queue_music_24px.toString()
            items.add(item1)
        }

        if (playSource != 5 && playSource != 8) {
            val item2 = HashMap<String, String>()
            item2[itemKey] = ctx.getString(R.string.add_to_queue)
            item2[iconKey] = R.drawable.ic_baseline_playlist_play_24px.toString()
            items.add(item2)
        }

        val item3 = HashMap<String, String>()
        item3[itemKey] = ctx.getString(R.string.add_to_playlist)
        item3[iconKey] = R.drawable.ic_baseline_playlist_add_24px.toString()
        items.add(item3)

        val item4 = HashMap<String, String>()
        item4[itemKey] = ctx.getString(R.string.share)
        item4[iconKey] = R.drawable.ic_baseline_share_24px.toString()
        items.add(item4)

        val item5 = HashMap<String, String>()
        item5[itemKey] = ctx.getString(R.string.set_as_ringtone)
        item5[iconKey] = R.drawable.ic_baseline_music_note_24px.toString()
        items.add(item5)

        if (playSource == 4) {
            val item6 = HashMap<String, String>()
            item6[itemKey] = ctx.getString(R.string.delete_from_playlist)
            item6[iconKey] = R.drawable.ic_baseline_remove_circle_outline_24px.toString()
            items.add(item6)
        }

        val item7 = HashMap<String, String>()
        item7[itemKey] = ctx.getString(R.string.delete_from_phone)
        item7[iconKey] = R.drawable.ic_baseline_delete_24px.toString()
        items.add(item7)


        // from and the id array pair by index: the icon key goes to optionIcon and the label key
        // to item_option.
        val from = arrayOf(iconKey, itemKey)

        val playlistList = songOptionsDialog.findViewById<ListView>(R.id.playlistList)

        val simpleAdapter = SimpleAdapter(
            ctx, items, R.layout.song_option_list_item, from, intArrayOf(R.id.optionIcon, R.id.item_option)
        )

        playlistList.adapter = simpleAdapter

        playlistList.onItemClickListener = AdapterView.OnItemClickListener { _: AdapterView<*>?, view: View, _: Int, _: Long ->
            val itemName = view.findViewById<TextView>(R.id.item_option)
            // The chosen option is recognised by its displayed label, so each option string must
            // differ from the others for the right branch to match.
            when (itemName.text) {
                ctx.getString(R.string.play_next) -> {
                    (ctx as MainActivity).playNext(song)
                }
                ctx.getString(R.string.add_to_queue) -> {
                    (ctx as MainActivity).addToQueue(song)
                }
                ctx.getString(R.string.add_to_playlist) -> {
                    (ctx as MainActivity).showPlaylistDialog(song)
                }
                ctx.getString(R.string.share) -> {
                    (ctx as MainActivity).shareSong(song)
                }
                ctx.getString(R.string.set_as_ringtone) -> {
                    (ctx as MainActivity).setSongAsRingtone(song)
                }
                ctx.getString(R.string.delete_from_playlist) -> {
                    // The database delete runs in a coroutine, while the activity call below runs
                    // straight away without waiting for it.
                    GlobalScope.launch {
                        val database = AppDatabase.getInstance(ctx)!!
                        database.songDao.deleteSong(song)
                    }
                    (ctx as MainActivity).removeSongFromPlaylist(song)

                }
                ctx.getString(R.string.delete_from_phone) -> {
                    // The confirmation is built on ctx, not on the options dialog, so it stays up
                    // after that dialog is dismissed below; only Yes calls deleteSongFromPhone.
                    val builder = AlertDialog.Builder(ctx)

                    builder.setTitle("Delete")
                    builder.setMessage(R.string.are_you_sure)
                    builder.setIcon(android.R.drawable.ic_dialog_alert)
                    builder.setPositiveButton("Yes") { _, _ ->
                        (ctx as MainActivity).deleteSongFromPhone(song)
                    }
                    builder.setNegativeButton("No") { di, _ ->
                        di.dismiss()
                    }
                    builder.show()
                }
            }
            // Any option click closes the options dialog, including delete from phone, whose
            // confirmation remains open.
            songOptionsDialog.dismiss()
        }

        // A transparent decor view lets the layout's own background show, and the window behind is
        // dimmed with a dim amount of 0.7.
        songOptionsDialog.window?.decorView?.setBackgroundResource(R.color.colorTransparent)
        songOptionsDialog.window?.setDimAmount(0.7f)
        songOptionsDialog.show()
    }

    /**
     * Inner so it can read ctx and songList; it caches the row's views once per inflated layout
     * and reacts to the drag callbacks of ItemTouchHelperViewHolder.
     */
    inner class RecyclerViewHolder(
        itemView: View
    ) : RecyclerView.ViewHolder(itemView), ItemTouchHelperViewHolder {
        val listItemView: RelativeLayout = itemView.findViewById(R.id.listItemView)
        val songOptionsView: RelativeLayout = itemView.findViewById(R.id.songOptionsView)
        val songOptionsImageView: ImageView = itemView.findViewById(R.id.songOptionsImageView)
        val songNameView: TextView = itemView.findViewById(R.id.songRowTitle)
        val songArtistView: TextView = itemView.findViewById(R.id.songRowArtist)
        val durationText: TextView = itemView.findViewById(R.id.durationText)

        /**
         * The title font is set once per created holder rather than on every bind.
         */
        init {
            songNameView.setTypeface(null, Typeface.BOLD)
            songNameView.setTypeface(
                Typeface.createFromAsset(ctx.assets, "fonts/Font-SemiBold.ttf")
            )
        }

        fun clearItemAnimation() {
            listItemView.clearAnimation()
        }

        override fun onItemSelected() {
            // Called when a drag starts: the dragged row takes the app's background colour.
            itemView.setBackgroundColor(ContextCompat.getColor(ctx, R.color.MainColor2))
        }

        /**
         * position is used directly as an index into songList, so it must still be in range when
         * the drag ends.
         */
        override fun onItemClear(position: Int) {
            // Called when a drag ends: the dropped row gets its normal or playing background back.
            if (songList[position].songPath == (ctx as MainActivity).currentSongPath) {
                // The accent colour, so a row that is playing stays highlighted after a move.
                itemView.setBackgroundColor((ctx as MainActivity).artistTextColor)
            } else {
                itemView.setBackgroundResource(R.drawable.ripple_effect_normal)
            }
        }

    }
}
