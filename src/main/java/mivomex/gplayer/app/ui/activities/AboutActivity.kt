/*
 * Inflates the about layout and installs its toolbar as the action bar with the up arrow shown.
 * The title comes from the app_name string and the version from the installed package's
 * versionName.
 */
package mivomex.gplayer.app.ui.activities

import android.os.Bundle
import android.view.MenuItem
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import mivomex.gplayer.app.R

/**
 * Shows the app's name and version; the toolbar's back arrow closes it.
 */
class AboutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolBarAbout))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        findViewById<TextView>(R.id.app_title).text = getString(R.string.app_name)
        findViewById<TextView>(R.id.versionTextView).text =
            "Version " + packageManager.getPackageInfo(packageName, 0).versionName
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow arrives as android.R.id.home. Finishing returns to the activity underneath,
        // and every other item goes to the default handling.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
