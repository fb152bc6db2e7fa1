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
import mivomex.gplayer.app.adapters.AlbumsAdapter
import mivomex.gplayer.app.controller.BaseApplication
import mivomex.gplayer.app.controller.PlaybackController
import app.media.MediaRepository
import app.media.ObjectStorage
import app.model.AlbumData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

/**
 * Lists the library's albums. Every coroutine it launches reads the library on the IO dispatcher
 * and is cancelled in onDestroy.
 */
class AlbumsFragment : Fragment(), CoroutineScope {
    var albumList = ArrayList<AlbumData>()
    private lateinit var playerStateManager: PlaybackController

    private lateinit var libraryInformation: MediaRepository
    private lateinit var layoutManager: RecyclerView.LayoutManager
    private lateinit var albumsRecyclerAdapter: RecyclerView.Adapter<*>
    private lateinit var job: Job

    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        job = Job()

        libraryInformation = MediaRepository(activity!!.applicationContext)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_albums, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        playerStateManager =
            (activity?.application as BaseApplication).appComponent.controller
        // With the storage permission already granted the list is built at once; otherwise it
        // waits for the permission granted event, and is built again on every later grant.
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
        job.cancel()
    }

    /**
     * Sets up the album list, pull-to-refresh and the search filter.
     */
    private fun setupViews() {
        requireView().findViewById<RecyclerView>(R.id.albumsRecycler).setHasFixedSize(true)

        layoutManager = LinearLayoutManager(activity)

        requireView().findViewById<RecyclerView>(R.id.albumsRecycler).layoutManager =
            layoutManager

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeContainerAlbums).isRefreshing =
            true

        getAlbums()

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeContainerAlbums)
            .setOnRefreshListener {
                reloadContents()
            }

        // The filter always runs over the full albumList, so an empty query brings back every
        // album. Case is ignored. The observer of an earlier call is replaced, not added to.
        playerStateManager.search.removeObservers(viewLifecycleOwner)
        playerStateManager.search.observe(viewLifecycleOwner, Observer { query ->
            if (playerStateManager.filter == "albums") {
                loadAlbums(ArrayList(albumList.filter {
                    it.albumName.contains(query, ignoreCase = true)
                }))
            }
        })
    }

    private fun getAlbums() {
        launch {
            withContext(Dispatchers.IO) {
                // A copy of the albums held by playerStateManager is used first; the library is
                // queried only when that list is empty.
                albumList = if (playerStateManager.albums.isNotEmpty()) {
                    ArrayList(playerStateManager.albums)
                } else {
                    libraryInformation.albums
                }
                Handler(Looper.getMainLooper()).post {
                    view ?: return@post
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipeContainerAlbums).isRefreshing =
                        false
                    loadAlbums(albumList)
                }
            }
        }
    }

    /**
     * A pull-to-refresh always queries the library, skipping the held list, and stores the
     * result under "albums_list" and in playerStateManager.
     */
    private fun reloadContents() {
        launch {
            withContext(Dispatchers.IO) {
                albumList = libraryInformation.albums
                playerStateManager.albums = ArrayList(albumList)
                Handler(Looper.getMainLooper()).post {
                    view ?: return@post
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipeContainerAlbums).isRefreshing =
                        false
                    loadAlbums(albumList)
                }
                ObjectStorage.writeObject(albumList, "albums_list", activity?.applicationContext)
            }
        }
    }

    private fun loadAlbums(list: ArrayList<AlbumData>) {
        // The old adapter is removed first, so an empty result leaves no stale rows behind the
        // status text.
        requireView().findViewById<RecyclerView>(R.id.albumsRecycler).adapter = null

        if (list.size > 0) {
            requireView().findViewById<TextView>(R.id.noAlbumsView).visibility = View.GONE
            albumsRecyclerAdapter = AlbumsAdapter(list, activity!!)
            requireView().findViewById<RecyclerView>(R.id.albumsRecycler).adapter =
                albumsRecyclerAdapter
        } else {
            requireView().findViewById<TextView>(R.id.noAlbumsView).visibility = View.VISIBLE
        }
    }

    companion object {
        fun newInstance(): AlbumsFragment = AlbumsFragment()
    }
}
