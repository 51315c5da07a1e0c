package tv.vhx.search

import com.google.android.material.tabs.TabLayout

/** Selects the tab of the page the pager moved to. */
internal class PageSelectedRunnable(private val tab: TabLayout.Tab?) : Runnable {
    override fun run() {
        // A null tab does nothing.
        tab?.select()
    }
}
