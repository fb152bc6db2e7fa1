/*
 * Seeks the service's player to each progress value the controller emits, and does nothing while
 * no player exists.
 */
package mivomex.gplayer.app.services

import androidx.lifecycle.Observer

object ProgressSeekObserver : Observer<Int> {
    override fun onChanged(progress: Int?) {
        val currentPlayer = MusicService.currentPlayer
        currentPlayer?.seekTo(progress!!)

    }
}
