package mivomex.gplayer.app.adapters

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * Holds the tab fragments in the order they are added; titles must have one entry per fragment.
 */
class TabPagerAdapter(fm: FragmentManager, context: Context, private val titles: Array<String>) :
    FragmentPagerAdapter(fm) {

    private val fragments = ArrayList<Fragment>()

    fun addFragment(fragment: Fragment) {
        fragments.add(fragment)
    }

    override fun getItem(position: Int): Fragment = fragments[position]

    override fun getCount(): Int = fragments.size

    override fun getPageTitle(position: Int): CharSequence = titles[position]
}
