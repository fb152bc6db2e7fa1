/*
 * The coroutine scope lives from onCreate until job.cancel in onDestroy. onViewCreated reads the
 * ActionType argument and loads the matching songs on the IO dispatcher. Back on the main
 * dispatcher, it hands them to showSongs, which builds a SongsRecyclerAdapter or shows the status
 * text. The fragment also observes the controller's removedSong event for the life of its view and
 * forwards each removed song to that adapter.
 */
package mivomex.gplayer.app.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import mivomex.gplayer.app.R
import mivomex.gplayer.app.adapters.SongsRecyclerAdapter
import mivomex.gplayer.app.controller.BaseApplication
import mivomex.gplayer.app.controller.PlaybackController
import mivomex.gplayer.app.database.PlaylistModel
import app.media.MediaRepository
import app.model.ActionType
import app.model.AlbumData
import app.model.ArtistData
import app.model.GenreData
import app.model.SongData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

/**
 * The sub-view: the songs of the album, artist, genre or playlist named by the "subview_action"
 * argument. The play source tells the rows where they come from (4 offers "Delete from
 * playlist").
 */
class ArtistsFragmentPlaceholder : Fragment(), CoroutineScope {
    private lateinit var job: Job
    private lateinit var playerStateManager: PlaybackController
    private var songsAdapter: SongsRecyclerAdapter? = null

    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        job = Job()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_subview, container, false)
    }

    @Suppress("UNCHECKED_CAST")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        playerStateManager =
            (activity?.application as BaseApplication).appComponent.controller
        // The argument must be present and must be an ActionType, or this line throws. This
        // unchecked cast is why the method carries the Suppress annotation.
        val actionType = arguments!!.getSerializable("subview_action") as ActionType<Any>
        val library = MediaRepository(activity!!.applicationContext)

        requireView().findViewById<RecyclerView>(R.id.subViewRecycler).layoutManager =
            LinearLayoutManager(activity)

        launch {
            // Playlist songs come from Room, which refuses the main thread.
            val (songs, source) = withContext(Dispatchers.IO) {
                // The action string picks both the query and the source number: "albums" gives 1,
                // "artists" 2 and "genres" 3. Any other string, "playlists" included, falls into
                // the last branch with source 4, so its value must then be a PlaylistModel.
                // Artists and playlists are looked up by their ids turned into strings, while
                // albums are looked up by name.
                when (actionType.action) {
                    "albums" -> Pair(library.getSongsByAlbum((actionType.value as AlbumData).albumName), 1)
                    "artists" -> Pair(library.getSongsByArtist((actionType.value as ArtistData).artistId.toString()), 2)
                    "genres" -> Pair(library.getSongsByGenre((actionType.value as GenreData).genreId), 3)
                    else -> Pair(library.getSongsByPlaylist((actionType.value as PlaylistModel).id.toString()), 4)
                }
            }
            // Runs on the main dispatcher once withContext returns, so showSongs can touch the
            // views.
            showSongs(songs, source)
        }

        // "Song removed" takes the song out of this list too.
        playerStateManager.getRemovedSong().observe(viewLifecycleOwner, Observer<SongData> {
            // The null-safe call drops any removal that arrives before the songs have loaded or
            // when the list was empty, because no adapter exists then.
            songsAdapter?.removeSong(it)
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        job.cancel()
    }

    private fun showSongs(songs: ArrayList<SongData>, source: Int) {
        if (songs.isEmpty()) {
            requireView().findViewById<TextView>(R.id.subViewStatus).visibility = View.VISIBLE
        } else {
            requireView().findViewById<TextView>(R.id.subViewStatus).visibility = View.GONE
            songsAdapter = SongsRecyclerAdapter(songs, activity!!, true, source)
            requireView().findViewById<RecyclerView>(R.id.subViewRecycler).adapter = songsAdapter
        }
    }
}
