/*
 * Shows the playback queue in a list: it first restores a saved copy from ObjectStorage, then
 * follows PlaybackController's LiveData once the controller reports that a song has loaded. At
 * that point the list is built, and observers are registered for playlist changes, accent colour,
 * the current play event and removed songs. Swipe and drag gestures go through an ItemTouchHelper.
 * loadSongs builds a new adapter on each call and wires its drag and move listeners again. A
 * reorder writes the list and the new now-playing index back to the controller, and the
 * canLoadSongs flag keeps that write from coming back and rebuilding the list.
 */
package app.ui.artists

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import mivomex.gplayer.app.R
import mivomex.gplayer.app.adapters.SongsRecyclerAdapter
import mivomex.gplayer.app.controller.BaseApplication
import mivomex.gplayer.app.controller.PlaybackController
import app.media.ItemTouchListener
import app.media.ObjectStorage
import app.media.SwipeCallback
import app.listener.ItemMoveListener
import app.listener.ViewHolderListener
import app.model.SongData
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import java.util.Collections

class NowPlayingFragment : Fragment() {
    /**
     * Typed as a plain adapter, so each use casts it to SongsRecyclerAdapter or ItemTouchListener.
     */
    private lateinit var nowPlayingRecyclerAdapter: RecyclerView.Adapter<*>
    private lateinit var playerStateManager: PlaybackController
    private lateinit var itemTouchHelper: ItemTouchHelper
    /**
     * When false, the next playlist emission from the controller is skipped, and the flag is then
     * set back to true. So exactly one emission is dropped after it is cleared.
     */
    private var canLoadSongs = false
    private var playList = arrayListOf<SongData>()

    companion object {
        fun newInstance(): NowPlayingFragment = NowPlayingFragment()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_now_playing, container, false)
    }

    override fun onAttach(context: Context) {
        // Wrapping the context lets ViewPump intercept view inflation for this fragment.
        super.onAttach(ViewPumpContextWrapper.wrap(context))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        playerStateManager =
            (activity?.application as BaseApplication).appComponent.controller
        playList = try {
            // A failed read or a failed cast leaves an empty list instead of crashing.
            ObjectStorage.readObject(
                "now_playing_list", activity?.applicationContext
            ) as ArrayList<SongData>
        } catch (e: Exception) {
            arrayListOf()
        }
        // Example: if three songs are restored, the flag is false. The playlist value that
        // LiveData replays on observe is then skipped, and the restored list stays on screen. If
        // nothing is restored, that replayed value is shown.
        canLoadSongs = playList.isEmpty()
        // All list setup waits until the restore has finished, and it runs once for each view;
        // later changes reach the list through the observers it registers.
        playerStateManager.getSongLoaded().observe(viewLifecycleOwner) { onComplete ->
            if (onComplete) {
                playerStateManager.getSongLoaded().removeObservers(viewLifecycleOwner)
                nowPlayingRecyclerAdapter =
                    SongsRecyclerAdapter(playList, activity!!, true, 5)
                requireView().findViewById<RecyclerView>(R.id.nowPlayingRecycler)
                    .setHasFixedSize(true)
                requireView().findViewById<RecyclerView>(R.id.nowPlayingRecycler).layoutManager =
                    LinearLayoutManager(activity)
                loadSongs(playList)
                playerStateManager.getPlayList().observe(viewLifecycleOwner) { songs ->
                    if (canLoadSongs) {
                        playList = ArrayList(songs)
                        loadSongs(playList)
                    }
                    canLoadSongs = true
                }
                playerStateManager.getAccentColor().observe(viewLifecycleOwner) { colorAccent ->
                    try {
                        val adapter = nowPlayingRecyclerAdapter as SongsRecyclerAdapter
                        // If there is no play event yet, the null assertion throws. The empty
                        // catch then skips the highlight.
                        val songInfo = playerStateManager.getPlayEvent().value!!
                        adapter.updateSelectedItem(songInfo, colorAccent)
                    } catch (e: Exception) {
                    }
                }
                playerStateManager.getPlayEvent().observe(viewLifecycleOwner) { songInfo ->
                    if (songInfo.songPosition > -1 && songInfo.songPosition <= playList.size - 1) {
                        requireView().findViewById<RecyclerView>(R.id.nowPlayingRecycler)
                            .scrollToPosition(songInfo.songPosition)
                    }
                }
                playerStateManager.getRemovedSong().observe(viewLifecycleOwner) {
                    (nowPlayingRecyclerAdapter as SongsRecyclerAdapter).removeSong(it)
                }
                // Swipes and moves go to the adapter shown now, which loadSongs replaces. The adapter
                // must implement ItemTouchListener, or the cast throws.
                val callback = SwipeCallback(object : ItemTouchListener {
                    override fun onItemDismiss(position: Int) =
                        (nowPlayingRecyclerAdapter as ItemTouchListener).onItemDismiss(position)
                    override fun onItemMove(fromPosition: Int, toPosition: Int) =
                        (nowPlayingRecyclerAdapter as ItemTouchListener).onItemMove(fromPosition, toPosition)
                })
                // This field is read only in the drag listener set in loadSongs. It is assigned
                // after the first loadSongs call, and that is enough because a drag can start only
                // after the user selects an item.
                itemTouchHelper = ItemTouchHelper(callback)
                itemTouchHelper.attachToRecyclerView(requireView().findViewById<RecyclerView>(R.id.nowPlayingRecycler))
            }
        }
        super.onViewCreated(view, savedInstanceState)
    }

    private fun loadSongs(tempSongs: ArrayList<SongData>) {
        try {
            // With no play event yet, no song is scrolled into view.
            val songPosition = playerStateManager.getPlayEvent().value?.songPosition ?: -1
            requireView().findViewById<RecyclerView>(R.id.nowPlayingRecycler).adapter = null
            nowPlayingRecyclerAdapter =
                SongsRecyclerAdapter(tempSongs, activity!!, true, 5)
            requireView().findViewById<RecyclerView>(R.id.nowPlayingRecycler).adapter =
                nowPlayingRecyclerAdapter
            // Scrolls only when the index falls inside the list, as in the play-event observer.
            if (songPosition > -1 && songPosition <= (playList.size - 1)) {
                requireView().findViewById<RecyclerView>(R.id.nowPlayingRecycler)
                    .scrollToPosition(songPosition)
            }
            // The status text appears only when the list is empty.
            requireView().findViewById<TextView>(R.id.statusView).visibility =
                if (tempSongs.isEmpty()) View.VISIBLE else View.GONE
            requireView().findViewById<ProgressBar>(R.id.nowPlayingProgress).visibility =
                View.GONE
            (nowPlayingRecyclerAdapter as SongsRecyclerAdapter).setOnStartDragListener(object : ViewHolderListener {
                // This listener is attached to the adapter just created, so it has to be set again
                // on every rebuild.
                override fun onViewHolderSelected(viewHolder: RecyclerView.ViewHolder) {
                    itemTouchHelper.startDrag(viewHolder)
                }
            })
            (nowPlayingRecyclerAdapter as SongsRecyclerAdapter).setItemMoved(object : ItemMoveListener {
                override fun onItemMove(oldPosition: Int, newPosition: Int) {
                    // Setting the playlist value below calls this fragment's own playlist observer
                    // synchronously. Clearing the flag first makes that observer skip the echo and
                    // not rebuild the adapter in the middle of a drag.
                    canLoadSongs = false
                    // Swaps only the two given entries. For example, moving from 2 to 3 exchanges
                    // those two songs.
                    Collections.swap(playList, oldPosition, newPosition)
                    nowPlayingRecyclerAdapter.notifyItemMoved(oldPosition, newPosition)
                    try {
                        val songData = playerStateManager.getPlayEvent().value!!.songData
                        // Finds the current song's new index by equality. If it is missing,
                        // indexOf gives -1, and that value is sent to the controller.
                        val newNowPlayingPosition = playList.indexOf(songData)
                        playerStateManager.setSongPosition(newNowPlayingPosition)
                        playerStateManager.getPlayList().value = playList
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            })
        } catch (e: Exception) {
            // Failures here, such as a missing view or no activity, are only printed, and the
            // previous adapter state stays.
            e.printStackTrace()
        }
    }
}
