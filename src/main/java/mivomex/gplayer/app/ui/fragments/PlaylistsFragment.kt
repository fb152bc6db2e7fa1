/*
 * Inflates the playlists layout, gives the recycler a linear layout manager and connects the
 * create button to MainActivity.createNewPlaylist. It then observes the DAO's getAll LiveData for
 * as long as the view lives. Each emission binds a fresh PlaylistAdapter in list mode, with no
 * song. As a result, playlists created or deleted through MainActivity appear without a manual
 * refresh.
 */
package mivomex.gplayer.app.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import mivomex.gplayer.app.R
import mivomex.gplayer.app.adapters.PlaylistAdapter
import mivomex.gplayer.app.database.AppDatabase
import mivomex.gplayer.app.database.PlaylistModel
import mivomex.gplayer.app.ui.activities.MainActivity

/**
 * Lists the saved playlists. Room's LiveData runs the query off the main thread and the list is
 * rebuilt whenever a playlist is added or deleted.
 */
class PlaylistsFragment : Fragment() {
    companion object {
        fun newInstance(): PlaylistsFragment = PlaylistsFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_playlists, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val recycler = requireView().findViewById<RecyclerView>(R.id.playlistsRecycler)
        recycler.layoutManager = LinearLayoutManager(activity)

        requireView().findViewById<Button>(R.id.createNewPlaylist).setOnClickListener {
            (activity as MainActivity).createNewPlaylist()
        }

        // getInstance is asserted non-null here. Each list arrives sorted by name regardless of
        // case. An empty list still replaces the adapter with an empty one, and only then does the
        // status text show.
        AppDatabase.getInstance(requireContext())!!.getPlaylistDao().getAll()
            .observe(viewLifecycleOwner, Observer<List<PlaylistModel>> { list ->
                recycler.adapter = PlaylistAdapter(ArrayList(list), activity!!, null)
                requireView().findViewById<TextView>(R.id.statusViewPlaylists).visibility =
                    if (list.isEmpty()) View.VISIBLE else View.GONE
            })
    }
}
