/*
 * Shows the library's artists in a RecyclerView, with pull-to-refresh and search filtering.
 * onViewCreated turns the refresh spinner on and calls getArtists, which takes the controller's
 * held artists or queries MediaRepository. It then posts to the main thread, where the spinner is
 * stopped and loadArtists binds an ArtistsAdapter. A refresh swipe runs reloadContents, which
 * rescans the library, updates the controller's list and writes the result to ObjectStorage. The
 * search LiveData observer filters artistList by name. artistList is replaced on IO threads and
 * read on the main thread.
 */
package mivomex.gplayer.app.ui.fragments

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
import mivomex.gplayer.app.R
import mivomex.gplayer.app.adapters.ArtistsAdapter
import mivomex.gplayer.app.controller.BaseApplication
import mivomex.gplayer.app.controller.PlaybackController
import app.media.MediaRepository
import app.media.ObjectStorage
import app.model.ArtistData
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Lists the library's artists. Every coroutine it launches reads the library on the IO dispatcher
 * and is cancelled in onDestroy.
 */
class Artists : Fragment(), CoroutineScope {
    companion object {
        fun newInstance(): Artists = Artists()
    }

    /**
     * Created in onCreate. coroutineContext reads it, so launching anything before onCreate
     * throws.
     */
    private lateinit var job: Job
    private lateinit var libraryInformation: MediaRepository
    private lateinit var artistsRecyclerAdapter: RecyclerView.Adapter<*>
    private lateinit var layoutManager: RecyclerView.LayoutManager
    private lateinit var playerStateManager: PlaybackController

    /**
     * Holds the latest full list. Search results are passed to loadArtists but never stored here,
     * so each query filters the unfiltered set.
     */
    var artistList = ArrayList<ArtistData>()

    /**
     * Coroutines start on the main thread as children of job, so cancelling job stops every
     * pending load.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    /**
     * The adapter is cleared first so no stale rows stay. A non-empty list gets a new
     * ArtistsAdapter and hides the status text; an empty list shows the status text instead.
     */
    private fun loadArtists(list: ArrayList<ArtistData>) {
        requireView().findViewById<RecyclerView>(R.id.artistsRecycler).adapter = null
        if (list.size > 0) {
            requireView().findViewById<TextView>(R.id.statusViewArtists).visibility = View.GONE
            artistsRecyclerAdapter = ArtistsAdapter(list, activity!!)
            requireView().findViewById<RecyclerView>(R.id.artistsRecycler).adapter =
                artistsRecyclerAdapter
        } else {
            requireView().findViewById<TextView>(R.id.statusViewArtists).visibility = View.VISIBLE
        }
    }

    private fun getArtists() {
        launch {
            withContext(Dispatchers.IO) {
                // Prefers a copy of the artists already held by playerStateManager and queries the
                // library only when that list is empty.
                artistList = if (playerStateManager.artists.isNotEmpty()) {
                    ArrayList(playerStateManager.artists)
                } else {
                    libraryInformation.getArtists()
                }
                // The posted block runs on the main thread. It stops the refresh spinner and then
                // shows the list, or does nothing once the view is gone.
                Handler(Looper.getMainLooper()).post {
                    view ?: return@post
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipeContainerArtists).isRefreshing =
                        false
                    loadArtists(artistList)
                }
            }
        }
    }

    /**
     * Always rescans the library without using the held list, then stores the result in
     * playerStateManager and under "artists_list".
     */
    private fun reloadContents() {
        // Clearing at once means a search made during the rescan filters an empty list until the
        // new list arrives.
        artistList.clear()
        launch {
            withContext(Dispatchers.IO) {
                artistList = libraryInformation.getArtists()
                playerStateManager.artists = ArrayList(artistList)
                Handler(Looper.getMainLooper()).post {
                    view ?: return@post
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipeContainerArtists).isRefreshing =
                        false
                    loadArtists(artistList)
                }
                // This runs on the IO thread; the posted block above may run before or after it.
                ObjectStorage.writeObject(artistList, "artists_list", activity?.applicationContext)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        job = Job()
        // The repository gets the application context, so it does not hold the activity.
        libraryInformation = MediaRepository(activity!!.applicationContext)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_artists, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // getArtists, the refresh listener and the observer all use playerStateManager, so it must
        // be set before they run.
        playerStateManager = (activity?.application as BaseApplication).appComponent.controller

        layoutManager = LinearLayoutManager(activity!!)

        // The spinner stays on until a posted block in getArtists or reloadContents turns it off.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeContainerArtists).isRefreshing =
            true
        requireView().findViewById<RecyclerView>(R.id.artistsRecycler).layoutManager =
            layoutManager;
        requireView().findViewById<RecyclerView>(R.id.artistsRecycler).setHasFixedSize(true)

        getArtists()

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeContainerArtists).setOnRefreshListener {
            reloadContents()
        }

        val observer = object : Observer<String> {
            override fun onChanged(query: String?) {
                var filteredList: ArrayList<ArtistData> = ArrayList()
                // Queries are ignored unless the controller's filter is "artists". A match ignores
                // case, so "be" keeps "Beatles", and an empty query keeps every artist.
                if (playerStateManager.filter == "artists") {
                    for (node in artistList!!) {
                        // A null query throws here.
                        if (node.artistName.contains(query!!, true)) {
                            filteredList.add(node)
                        }
                    }
                    loadArtists(ArrayList(filteredList))
                }
            }
        }

        // Bound to viewLifecycleOwner, so the observer is removed when the view is destroyed.
        playerStateManager.search.observe(viewLifecycleOwner, observer)

        super.onViewCreated(view, savedInstanceState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Loads can keep running after onDestroyView. The posted blocks' view check makes their
        // results a no-op in that case.
        job.cancel()
    }
}
