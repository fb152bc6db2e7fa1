package app.ui.artists

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.ui.ViewIds
import app.media.MediaRepository
import app.media.ObjectStorage
import app.model.SongData
import mivomex.gplayer.app.R
import mivomex.gplayer.app.adapters.SongsRecyclerAdapter
import mivomex.gplayer.app.controller.BaseApplication
import mivomex.gplayer.app.controller.PlaybackController
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SongsFragment : Fragment(), CoroutineScope {

    private lateinit var songsRecyclerAdapter: RecyclerView.Adapter<*>
    var songsList: ArrayList<SongData> = ArrayList<SongData>()
    private lateinit var layoutManager: RecyclerView.LayoutManager
    private lateinit var job: Job

    //instance of the central data bank for the application
    private lateinit var libraryInformation: MediaRepository

    //Instance of class to manage the player UI operations
    private lateinit var playerStateManager: PlaybackController


    /**
     * Every launch runs on the IO dispatcher under this job, so cancelling the job in onDestroy
     * also cancels loads still in progress.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.IO


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        job = Job()

        libraryInformation = MediaRepository(activity!!.applicationContext)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_songs, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        playerStateManager = (activity?.application as BaseApplication).appComponent.controller

        // The list is built at once when storage access is granted; otherwise it waits for the
        // permission event, and each later true emission runs setupViews again.
        if (playerStateManager.isStorageGranted()) {
            setupViews()
        }

        playerStateManager.getFromPermissionsState().observe(
            viewLifecycleOwner,
            object : Observer<Boolean> {
                override fun onChanged(t: Boolean?) {
                    if (t!!) {
                        setupViews()
                    }
                }
            })
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()
        job.cancel()
    }

    private fun setupViews() {

        setupAdapter()

        requireView().findViewById<RecyclerView>(ViewIds.songsRecyclerView).setHasFixedSize(true)

        layoutManager = LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(ViewIds.songsRecyclerView).layoutManager = layoutManager

        // The spinner stays on until the posted callback in loadSongs turns it off.
        requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshSongs).isRefreshing = true

        loadSongs()

        //using this listener to reload the data from the main repository in the background
        requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshSongs)
            .setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
                override fun onRefresh() {
                    reloadContents()
                }

            })

        // The observers of an earlier call are replaced, not added to.
        playerStateManager.getAccentColor().removeObservers(viewLifecycleOwner)
        playerStateManager.getSearch().removeObservers(viewLifecycleOwner)
        playerStateManager.getRemovedSong().removeObservers(viewLifecycleOwner)
        playerStateManager.getAccentColor()
            .observe(viewLifecycleOwner, object : Observer<Int> {
                override fun onChanged(t: Int?) {

                    // A null current song or position, or an adapter of another type, only skips
                    // the highlight for that emission.
                    try {
                        //highlight the current song with the accent color
                        (songsRecyclerAdapter as SongsRecyclerAdapter).updateSelectedItem(
                            playerStateManager.playEvent.value!!, t!!
                        )
                    } catch (e: Exception) {
                        return
                    }
                }

            })


        //live data to observe changes to the search text
        playerStateManager.getSearch()
            .observe(viewLifecycleOwner, object : Observer<String> {
                override fun onChanged(t: String?) {

                    //filter the list based on the search text
                    if (playerStateManager.getFilter() == "songs") {
                        // The search is case-insensitive on title or artist name, and an empty
                        // search text matches every song.
                        val filteredList = ArrayList<SongData>()

                        for (s in songsList) {
                            if (s.getSongTitle().contains(t!!, true) || s.getSongArtist().contains(t, true)) {
                                filteredList.add(s)
                            }
                        }

                        showSongs(ArrayList(filteredList))
                    }
                }

            })

        playerStateManager.getRemovedSong()
            .observe(viewLifecycleOwner, object : Observer<SongData> {
                // Each song emitted as current is removed from the displayed list.
                override fun onChanged(t: SongData?) {
                    (songsRecyclerAdapter as SongsRecyclerAdapter).removeSong(t!!)
                }

            })
    }

    private fun setupAdapter() {
        // songsList is still empty here; loadSongs later replaces this adapter through showSongs.
        songsRecyclerAdapter = SongsRecyclerAdapter(songsList, activity!!, true, 6)

        requireView().findViewById<RecyclerView>(ViewIds.songsRecyclerView).setHasFixedSize(true)

        layoutManager = LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(ViewIds.songsRecyclerView).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(ViewIds.songsRecyclerView).adapter = songsRecyclerAdapter
    }

    private fun showSongs(songs: ArrayList<SongData>) {

        //remove the old adapter from the recycler view
        requireView().findViewById<RecyclerView>(ViewIds.songsRecyclerView).adapter = null

        // With an empty list no adapter is attached, so the previous rows disappear and only the
        // empty label shows.
        if (songs.size > 0) {

            requireView().findViewById<TextView>(ViewIds.noSongsView).visibility = View.GONE

            songsRecyclerAdapter =
                SongsRecyclerAdapter(songs, activity!!, true, 6)
            requireView().findViewById<RecyclerView>(ViewIds.songsRecyclerView).adapter = songsRecyclerAdapter

        } else {
            requireView().findViewById<TextView>(ViewIds.noSongsView).visibility = View.VISIBLE
        }
    }

    /**
     * Load the library songs held by the controller, or from the central data bank when it holds none
     */
    private fun loadSongs() {
        launch {
            withContext(Dispatchers.IO) {

                // The library list loaded at start takes priority over a new scan.
                songsList =
                    if (!playerStateManager.getSongsList().isEmpty()) {
                        ArrayList(playerStateManager.getSongsList())
                    } else {
                        libraryInformation.getAllSongs()
                    }

                // The list is fetched off the main thread, so the spinner and adapter changes are
                // posted back to the main looper. They are skipped once the view is gone.
                Handler(Looper.getMainLooper()).post {
                    view ?: return@post
                    requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshSongs).isRefreshing =
                        false

                    showSongs(songsList)
                }
            }
        }
    }

    /**
     * reload the songs from the library even though they exist
     */
    private fun reloadContents() {

        // The search filter reads songsList, so a search during the reload matches nothing until
        // the fresh list arrives.
        songsList.clear()

        launch {
            withContext(Dispatchers.IO) {

                songsList = libraryInformation.getAllSongs()

                Handler(Looper.getMainLooper()).post {
                    view ?: return@post
                    requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshSongs).isRefreshing =
                        false

                    showSongs(songsList)
                }

                //save  the new list
                ObjectStorage.writeObject(
                    songsList,
                    "songs_list",
                    activity?.applicationContext
                )
            }
        }

    }

    companion object {
        /**
         * creates a new instance of this fragment
         */
        fun newInstance(): SongsFragment {
            return SongsFragment()
        }
    }
}
