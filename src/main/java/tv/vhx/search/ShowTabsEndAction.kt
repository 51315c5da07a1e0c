package tv.vhx.search

/** Runs once the tabs have finished appearing. */
internal class ShowTabsEndAction(private val onShow: () -> Unit) : Runnable {
    /**
     * Just calls onShow, on the thread that runs it.
     */
    override fun run() = onShow()
}
