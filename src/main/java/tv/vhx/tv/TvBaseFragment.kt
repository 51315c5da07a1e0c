package tv.vhx.tv

import androidx.fragment.app.Fragment

/** A screen of the TV app: its host asks it first what the back key does. */
abstract class TvBaseFragment : Fragment() {

    /** True when the fragment used the back press itself. */
    open fun onBackPressed(): Boolean = false
}
