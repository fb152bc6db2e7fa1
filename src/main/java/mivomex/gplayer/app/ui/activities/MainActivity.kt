package mivomex.gplayer.app.ui.activities

import android.app.Dialog
import android.content.DialogInterface
import android.view.View
import android.widget.AdapterView
import android.widget.TextView
import androidx.appcompat.app.d_2
import app.model.SongData
import app.ui.ViewIds
import mivomex.gplayer.app.R

class MainActivity {
    /**
     * Two songs count as the same item when their paths match. All other fields are ignored.
     */
    private class ItemEqualityCheck(private val song: SongData):
            (SongData) -> Boolean {
        override fun invoke(item: SongData): Boolean {
            return item.path == song.path
        }
    }

    private class ItemEqualityFilter(private val song: SongData):
            (SongData) -> Boolean {
        override fun invoke(item: SongData): Boolean {
            return item.path == song.path
        }
    }

    private class ItemEqualityTest(private val song: SongData):
            (SongData) -> Boolean {
        override fun invoke(item: SongData): Boolean {
            return item.path == song.path
        }
    }

    private class OptionsItemClickListener(
            private val activity: MainActivity,
            private val song: SongData,
            private val dialog: Dialog
    ): AdapterView.OnItemClickListener {

        override fun onItemClick(
                parent: AdapterView<*>?,
                view: View,
                position: Int,
                id: Long
        ) {
            val option = view.findViewById<TextView>(ViewIds.item_option)
            val title = option.text
            // Options are matched by their visible label. A label that equals none of these
            // strings does nothing except close the dialog.
            if (title == activity.getString(R.string.add_to_playlist)) activity.showPlaylistDialog(song)
            else if (title == activity.getString(R.string.share)) activity.shareSong(song)
            else if (title == activity.getString(R.string.set_as_ringtone)) activity.setSongAsRingtone(song)
            else if (title == activity.getString(R.string.delete_from_phone)) {
                // Deleting needs a second confirmation, and the file is removed only when "Yes" is
                // pressed.
                d_2.a_2(activity).apply {
                    b("Delete")
                    b(R.string.are_you_sure)
                    a(android.R.drawable.ic_dialog_alert)
                    b(
                            "Yes",
                            DeleteConfirmListener()
                    )
                    a("No",
                    CancelDialogListener
                    )
                }.c()
            }
            // The options dialog closes after every choice. The confirmation is a separate dialog,
            // so it stays open.
            dialog.dismiss()
        }

        /**
         * This listener holds no state, so one shared instance serves every dialog.
         */
        private object CancelDialogListener: DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                dialog.dismiss()
            }
        }

        /**
         * It is an inner class so it can reach the enclosing listener's activity and song.
         */
        inner class DeleteConfirmListener: DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                activity.deleteSongFromPhone(song)
            }
        }
    }

    private object DismissDialogListener: DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    private class ItemEqualityPredicate(private val song: SongData):
            (SongData) -> Boolean {
        override fun invoke(item: SongData): Boolean {
            return item.path == song.path
        }
    }
}
