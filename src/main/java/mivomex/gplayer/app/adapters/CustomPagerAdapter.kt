/*
 * Builds one ViewPager page for each SongData in the list. Each time a page is instantiated,
 * MediaMetadataRetriever reads the cover bytes from the song's file path. The pager adds and
 * removes the page views through instantiateItem and destroyItem. The returned view doubles as the
 * page's key object. The viewPager argument is not stored.
 */
package mivomex.gplayer.app.adapters

import android.app.Activity
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import mivomex.gplayer.app.R
import app.model.SongData

/**
 * One page per song of the play list, showing the cover embedded in the song's file, or the
 * note placeholder when the file has none or cannot be read.
 */
class CustomPagerAdapter(
    viewPager: ViewPager,
    private val activity: Activity,
    private val songs: ArrayList<SongData>
) : PagerAdapter() {

    override fun getCount(): Int = songs.size

    /**
     * The key object returned by instantiateItem is the page view itself, so an identity
     * comparison is enough.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = LayoutInflater.from(activity).inflate(R.layout.pager_item, container, false)
        val imageView = view.findViewById<ImageView>(R.id.pagerAlbumArt)

        val retriever = MediaMetadataRetriever()
        // Any exception from setDataSource or from reading the picture yields null, so the
        // placeholder is shown. The finally block releases the retriever on both the success and
        // the failure path.
        val picture = try {
            retriever.setDataSource(songs[position].songPath)
            retriever.embeddedPicture
        } catch (e: Exception) {
            null
        } finally {
            retriever.release()
        }
        if (picture != null) {
            imageView.setImageBitmap(BitmapFactory.decodeByteArray(picture, 0, picture.size))
        } else {
            imageView.setImageResource(R.drawable.baseline_music_note_white_48)
        }

        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }
}
