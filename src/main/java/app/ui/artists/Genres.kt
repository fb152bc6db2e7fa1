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
import mivomex.gplayer.app.R
import app.ui.ViewIds
import mivomex.gplayer.app.adapters.GenreAdapter
import mivomex.gplayer.app.controller.BaseApplication
import mivomex.gplayer.app.controller.PlaybackController
import app.media.MediaRepository
import app.media.ObjectStorage
import app.model.GenreData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

/**
 * A simple [Fragment] subclass.
 *
 */
class Genres : Fragment(), CoroutineScope {
    var genreList = ArrayList<GenreData>()
    private lateinit var playerStateManager: PlaybackController

    private lateinit var libraryInformation: MediaRepository
    private lateinit var layoutManager: RecyclerView.LayoutManager
    private lateinit var genresRecyclerAdapter: RecyclerView.Adapter<*>
    private lateinit var job: Job
    /**
     * Coroutines launched from this fragment share one Job, so cancelling that Job in onDestroy
     * stops all of them. The library is read on the IO dispatcher.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The Job must exist before anything calls launch, because coroutineContext reads this
        // lateinit field.
        job = Job()

        libraryInformation = MediaRepository(activity!!.applicationContext)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_genres, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        playerStateManager =
            (activity?.application as BaseApplication).appComponent.controller
        // When storage access is already granted, the list is built at once; otherwise it waits
        // until the permission event emits true, and it is built again on every later true.
        if (playerStateManager.isStorageGranted) {
            setupViews()
        }
        playerStateManager.getFromPermissionsState().observe(viewLifecycleOwner, Observer { granted ->
            if (granted) {
                setupViews()
            }
        })
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()
        job.cancel() // this will cancel all coroutines
    }

    /**
     * Sets up the genre list, pull-to-refresh and the search filter.
     */
    private fun setupViews() {
        // Set the RecyclerView to have a fixed size
        requireView().findViewById<RecyclerView>(ViewIds.genresRecycler).setHasFixedSize(true)

        // Set a layout manager for the RecyclerView
        layoutManager = LinearLayoutManager(activity)

        requireView().findViewById<RecyclerView>(ViewIds.genresRecycler).layoutManager =
            layoutManager

        requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeContainereGenres).isRefreshing =
            true

        getGenres()

        requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeContainereGenres)
            .setOnRefreshListener {
                reloadContents()
            }

        // The filter always runs over the full genreList, not over the last filtered result, so an
        // empty query brings back every genre. For example, "rock" matches both "Rock" and "Punk
        // Rock" because case is ignored. The observer of an earlier call is replaced, not added to.
        playerStateManager.search.removeObservers(viewLifecycleOwner)
        playerStateManager.search.observe(viewLifecycleOwner, Observer { query ->

            if (playerStateManager.filter == "genres") {
                val filteredGenres = ArrayList(genreList.filter {
                    it.genreName.contains(query, ignoreCase = true)
                })
                loadGenres(filteredGenres)
            }

        })


    }


    private fun getGenres() {
        launch {
            withContext(Dispatchers.IO) {
                // A copy of the genres held by playerStateManager is used first; the library is
                // queried only when that list is empty.
                if (playerStateManager.genres.isNotEmpty()) {
                    genreList =
                        ArrayList(playerStateManager.genres)
                } else {
                    genreList = libraryInformation.genres
                }
                // The posted block runs on the main thread, so the refresh spinner stops and the
                // list appears together. It does nothing once the view is gone.
                Handler(Looper.getMainLooper()).post {
                    view ?: return@post
                    requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeContainereGenres).isRefreshing =
                        false
                    loadGenres(genreList)
                }

            }
        }
    }

    /**
     * A pull-to-refresh always queries the library, skipping the cached list, and stores the
     * result under "genres_list" and in playerStateManager.
     */
    private fun reloadContents() {

        genreList.clear()
        launch {
            withContext(Dispatchers.IO) {
                genreList = libraryInformation.genres
                playerStateManager.genres = ArrayList(genreList)
                Handler(Looper.getMainLooper()).post {
                    view ?: return@post
                    requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeContainereGenres).isRefreshing =
                        false
                    loadGenres(genreList)
                }
                ObjectStorage.writeObject(
                    genreList, "genres_list",
                    activity?.applicationContext
                )
            }
        }
    }

    private fun loadGenres(list: ArrayList<GenreData>) {
        // The old adapter is removed first, so an empty result leaves no stale rows behind the
        // status text.
        requireView().findViewById<RecyclerView>(ViewIds.genresRecycler).adapter = null

        if (list.size > 0) {
            requireView().findViewById<TextView>(ViewIds.statusViewGenres).visibility = View.GONE
            genresRecyclerAdapter = GenreAdapter(list, activity!!)
            // Set CustomAdapter as the adapter for RecyclerView.
            requireView().findViewById<RecyclerView>(ViewIds.genresRecycler).adapter =
                genresRecyclerAdapter

        } else {
            requireView().findViewById<TextView>(ViewIds.statusViewGenres).visibility = View.VISIBLE
        }
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         * @return A new instance of fragment Genres.
         */
        fun newInstance(): Genres = Genres()
    }
}
