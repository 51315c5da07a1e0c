package tv.vhx.tv.presenter

import androidx.leanback.widget.ListRowPresenter

/** A list row whose cards are drawn flat, without leanback's shadow. */
class NoShadowListRowPresenter : ListRowPresenter() {

    init {
        // Both shadows off: this row's setting and leanback's default shadow.
        shadowEnabled = false
    }

    override fun isUsingDefaultShadow() = false
}
