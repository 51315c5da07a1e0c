/*
 * Shows the preferences of one Preference.Category as a single-column vertical grid and writes
 * clicks back into them. The category arrives as its enum name in the fragment arguments and is
 * read in onCreate before the adapter is filled; it also picks the analytics screen event and the
 * title text. Preferences maps each category to a singleton list whose contents are fixed when
 * that object is first used. The default leanback grid view is nested inside a layout that also
 * holds the title.
 */
package tv.vhx.tv.home.settings.preferences

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.leanback.app.VerticalGridSupportFragment
import androidx.leanback.widget.FocusHighlight
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.leanback.widget.VerticalGridPresenter
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.tv.home.settings.Adapter
import tv.vhx.tv.home.settings.Preference
import tv.vhx.util.Branded

class TvSettingsPreferenceFragment : VerticalGridSupportFragment(), OnItemViewClickedListener {

    private var title: String = ""
    /**
     * Null when the argument names no constant; the grid then stays empty and no title or screen
     * event is set.
     */
    private var preferenceCategory: Preference.Category? = null

    /**
     * Each subclass is an object, so its list is filled once in init on first access and shared by
     * every later fragment instance.
     */
    sealed class Preferences : ArrayList<Preference<*>>() {
        object PlaybackPreferences : Preferences() {
            init {
                add(Preference.continuousPlayback)
                // Checked only once, when PlaybackPreferences is first initialised.
                if (Branded.hasLoopVideosToggle) {
                    add(Preference.loopVideos)
                }
            }
        }
        object QaSubscriptionFailPreferences : Preferences() {
            init {
                addAll(Preference.failSubscription.options)
            }
        }
        companion object {
            /**
             * The when has no else, so it covers every Category constant; adding a constant
             * requires a matching object here.
             */
            operator fun invoke(category: Preference.Category): Preferences = when (category) {
                Preference.Category.PLAYBACK -> PlaybackPreferences
                Preference.Category.QA_SUBSCRIPTION_FAIL -> QaSubscriptionFailPreferences
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before the adapter is built, because the adapter's contents depend on
        // preferenceCategory.
        readArgs()

        adapter = Adapter<Preference<*>>(TvSettingsPreferencePresenter()).apply {
            preferenceCategory?.also { category -> addAll(Preferences(category)) }
        }

        setGridPresenter(
            VerticalGridPresenter(FocusHighlight.ZOOM_FACTOR_NONE, false).apply {
                // One column lays the preferences out as a vertical list.
                numberOfColumns = 1
            }
        )

        onItemViewClickedListener = this

        // Only PLAYBACK has a screen event; any other or a null category sends nothing.
        when (preferenceCategory) {
            Preference.Category.PLAYBACK -> Screen.SETTINGS_PLAYBACK
            else -> null
        }?.also { screen ->
            AnalyticsClient.sendScreenEvent(screen)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The grid view from super is added into content_container, so the custom layout supplies
        // the surrounding title view.
        return inflater.inflate(R.layout.fragment_tv_settings_preferences, container, false).apply {
            findViewById<FrameLayout>(R.id.content_container).addView(

                super.onCreateView(inflater, container, savedInstanceState)

            )
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        preferenceCategory?.also { category ->
            val titleRes = category.titleRes
            view.findViewById<TextView>(R.id.settings_preferences_title)?.also { view ->
                view.setText(VHXApplication.getString(titleRes))
            }
        }
    }

    private fun readArgs() {
        // Any string that names no constant makes valueOf throw IllegalArgumentException, which
        // leaves the category null.
        preferenceCategory = try {
            Preference.Category.valueOf(
                arguments?.getString(PREFERENCE_CATEGORY)
                    ?: ""
            )
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    override fun onItemClicked(
        itemViewHolder: Presenter.ViewHolder?,
        preference: Any?,
        rowViewHolder: RowPresenter.ViewHolder?,
        row: Row?
    ) {
        // Booleans flip in place; a string option passes its own current value to setValue and
        // then pops the back stack, returning to the screen that opened this one.
        when (preference) {
            is Preference.BooleanPreference -> (preference.getValue() as Boolean)
                .also { preference.setValue.invoke(it.not()) }
            is Preference.StringPreference -> preference.getValue()
                .also { value ->
                    preference.setValue.invoke(value)
                    (activity as? TvHomeActivity)?.supportFragmentManager?.popBackStack()
                }
            else -> TODO("Handle click for other types of preferences")
        }
        // Rebinds every item rather than only the clicked one.
        adapter.notifyItemRangeChanged(0, adapter.size())
    }

    companion object {
        const val PREFERENCE_CATEGORY = "preference_category"

        fun newInstance(prefCategory: Preference.Category) =
            TvSettingsPreferenceFragment().apply {
                // Stores the enum name, which readArgs turns back into the category.
                arguments = bundleOf(PREFERENCE_CATEGORY to prefCategory.name)
            }
    }
}
