/*
 * Takes media button broadcasts and reads the key code from the KeyEvent in the intent extras.
 */
package app.media

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Parcelable
import android.view.KeyEvent

class MediaButtonReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        val intentAction = intent?.action
        if (Intent.ACTION_MEDIA_BUTTON == intentAction && intent != null) {
            // The cast throws if the extra is missing or is not a KeyEvent.
            val event = intent.getParcelableExtra<Parcelable>(Intent.EXTRA_KEY_EVENT) as KeyEvent
            val keyCode = event.keyCode
        }
    }
}
