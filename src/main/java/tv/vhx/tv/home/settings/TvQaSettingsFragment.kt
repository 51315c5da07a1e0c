/*
 * Shows QA toggles as one horizontal leanback row of cards and applies each click to the matching
 * Preference. The lazy rowsAdapter wraps a single ListRow whose inner Adapter reads straight from
 * the preferences list, so list order is also card order. TvQaSettingsCardPresenter creates the
 * cards, and PreferenceViewHolder paints each one from the preference's current value, so a
 * changed value only appears once its item is notified as changed. Boolean entries flip in place,
 * list entries open TvSettingsPreferenceFragment for their category, and destroying the fragment
 * restarts the app through VHXApplication.
 */
package tv.vhx.tv.home.settings

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.BaseGridView
import androidx.leanback.widget.BaseOnItemViewClickedListener
import androidx.leanback.widget.FocusHighlight
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.ObjectAdapter
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.tv.home.TvFullScreenDialog
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.tv.home.settings.preferences.TvSettingsPreferenceFragment

class TvQaSettingsFragment : RowsSupportFragment(), BaseOnItemViewClickedListener<Row> {

    /**
     * Built on first access from onCreate; the outer adapter holds exactly one ListRow, headed "Qa
     * Settings", whose items come from Adapter below.
     */
    private val rowsAdapter: ArrayObjectAdapter by lazy {
        val rowPresenter = ListRowPresenter(FocusHighlight.ZOOM_FACTOR_XSMALL)
        val adapter = ArrayObjectAdapter(rowPresenter)
        val settingsListHeader = HeaderItem("Qa Settings")
        val settingsAdapter = Adapter()
        val row = ListRow(settingsListHeader, settingsAdapter)
        adapter.add(row)
        adapter
    }

    /**
     * Order here is card order and the index used for the single-item refresh in onItemClicked;
     * the optional entry goes last, so the other six keep indices 0 to 5.
     */
    private val preferences = mutableListOf<Preference<*>>(
        Preference.signInOnly,
        Preference.hasPassword,
        Preference.enableAnalytics,
        Preference.invalidateToken,
        Preference.failSubscription,
        Preference.hideWelcomeGate
    ).apply {
        if (VHXApplication.wasInstalledFromAmazon) {
            add(Preference.signUpEvenWithSubscription)
        }
    }

    /**
     * Ignores windowAlignOffsetFromTop and only switches the grid to WINDOW_ALIGN_NO_EDGE; before
     * the grid view exists the call does nothing.
     */
    override fun setAlignment(windowAlignOffsetFromTop: Int) {
        verticalGridView?.let { view ->
            view.windowAlignment = BaseGridView.WINDOW_ALIGN_NO_EDGE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Assigning adapter here triggers the lazy build of rowsAdapter.
        adapter = rowsAdapter
        onItemViewClickedListener = this
    }

    override fun onResume() {
        super.onResume()
        // Marks every row changed on each resume, so cards rebind with values that may have been
        // changed in TvSettingsPreferenceFragment while this screen sat in the back stack.
        adapter?.notifyItemRangeChanged(0, adapter.size())
    }

    override fun onDestroy() {
        super.onDestroy()
        // Any destruction while an activity is attached, including leaving the screen, triggers a
        // full app restart through VHXApplication.fullRestart.
        activity?.also { VHXApplication.fullRestart(it) }
    }

    override fun onItemClicked(
        itemViewHolder: Presenter.ViewHolder?,
        pref: Any?,
        rowViewHolder: RowPresenter.ViewHolder?,
        row: Row?
    ) {
        when (pref) {
            is Preference.BooleanPreference -> {
                // Hiding the gate needs confirmation: only OK flips the value, then signs out and
                // restarts the app, while Cancel leaves everything unchanged.
                if (pref == Preference.hideWelcomeGate) {
                    TvFullScreenDialog.newInstance(
                        header = "",
                        title = getString(R.string.qa_settings_hide_gate_dialog_message_text)
                    ).apply {
                        setupConfirmButton(R.string.general_ok_button) {
                            pref.setValue(!pref.getValue())
                            VHXApplication.signOut()
                            this@TvQaSettingsFragment.activity?.also { VHXApplication.restart(it) }
                        }
                        setupCancelButton(R.string.general_cancel_button)
                    }.show(childFragmentManager)
                } else {
                    // Other booleans flip immediately, e.g. true becomes false, and the refresh
                    // below swaps the check icon for the close icon.
                    pref.setValue(!pref.getValue())
                }
            }
            is Preference.ListPreference<*> -> {
                // List entries edit their value on a separate screen; navigation happens only when
                // the host is a TvHomeActivity.
                TvSettingsPreferenceFragment.newInstance(pref.category).also { fragment ->
                    (activity as? TvHomeActivity)?.also { activity ->
                        activity.navigateToFragment(fragment)
                    }
                }
            }
            else -> TODO("Handle click for other types of preferences")
        }
        // Refresh only the clicked item within its row
        (row as ListRow).adapter.notifyItemRangeChanged(preferences.indexOf(pref), 1)
    }

    /**
     * Creates TvSettingsCardView cards; unbinding does nothing because bind resets the icon
     * visibility and the title on every call.
     */
    private class TvQaSettingsCardPresenter : Presenter() {
        override fun onCreateViewHolder(parent: ViewGroup): Presenter.ViewHolder {
            val context = parent.context
            val cardView = TvSettingsCardView(context)
            return PreferenceViewHolder(cardView)
        }

        override fun onBindViewHolder(viewHolder: ViewHolder?, item: Any?) {
            (viewHolder as PreferenceViewHolder).bind(item as Preference<*>)
        }

        override fun onUnbindViewHolder(viewHolder: ViewHolder?) = Unit
    }

    private class PreferenceViewHolder(view: View) : Presenter.ViewHolder(view) {
        /**
         * A list preference named "A" with value "B" gets the two-line title "A\nB" and no icon; a
         * boolean shows the check icon when true and the close icon when false.
         */
        fun bind(pref: Preference<*>) {
            view.apply {
                findViewById<AppCompatTextView>(R.id.settingsCardTitle).text = pref.name
                // Shown again for a holder that last showed a list card.
                findViewById<AppCompatImageView>(R.id.settingsCardIcon).visibility = View.VISIBLE
                with(pref) {
                    when {
                        // Set icon for boolean option with boolean value:
                        this is Preference.BooleanPreference && (getValue() as Boolean) -> {
                            findViewById<AppCompatImageView>(R.id.settingsCardIcon)
                                .setImageResource(R.drawable.ic_check_light)
                        }
                        this is Preference.BooleanPreference && !(getValue() as Boolean) -> {
                            findViewById<AppCompatImageView>(R.id.settingsCardIcon)
                                .setImageResource(R.drawable.ic_close_light)
                        }
                        // Set title for list option with current value:
                        this is Preference.ListPreference<*> -> {
                            findViewById<AppCompatImageView>(R.id.settingsCardIcon)
                                .visibility = View.GONE
                            val title = "${pref.name}\n${pref.getValue()}"
                            findViewById<AppCompatTextView>(R.id.settingsCardTitle).text = title
                        }
                        else -> {
                            findViewById<AppCompatImageView>(R.id.settingsCardIcon)
                                .visibility = View.GONE
                        }
                    }
                }
            }
        }
    }

    /**
     * Inner class, so it reads the fragment's preferences list directly instead of copying it;
     * size and get map straight onto that list, and any change needs a manual notify.
     */
    private inner class Adapter : ObjectAdapter(TvQaSettingsCardPresenter()) {
        override fun size(): Int = preferences.size

        override fun get(position: Int): Preference<*> = preferences[position]
    }
}
