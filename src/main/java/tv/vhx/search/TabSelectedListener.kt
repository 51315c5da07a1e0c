package tv.vhx.search

import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout

/** A selected tab moves the pager to its page and puts the keyboard away. */
internal class TabSelectedListener(
    private val viewPager: ViewPager?,
    private val fragment: SearchFragment
) : TabLayout.OnTabSelectedListener {

    override fun onTabSelected(tab: TabLayout.Tab) {
        // Without a pager, only the keyboard is hidden.
        viewPager?.currentItem = tab.position
        fragment.hideKeyboard()
    }

    /**
     * Unselecting and reselecting a tab do nothing.
     */
    override fun onTabUnselected(tab: TabLayout.Tab) = Unit

    override fun onTabReselected(tab: TabLayout.Tab) = Unit
}
