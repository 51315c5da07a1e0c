/*
 * Renders each Preference as a TvSettingsPreferenceView showing its name and, for boolean
 * preferences, an on or off label taken from string resources. Binding skips items that are not
 * preferences. Unbinding clears both text views so a recycled view carries no stale text into its
 * next item.
 */
package tv.vhx.tv.home.settings.preferences

import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.leanback.widget.Presenter
import tv.vhx.R
import tv.vhx.tv.home.settings.Preference

class TvSettingsPreferencePresenter : Presenter() {

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val context = parent.context
        val cardView = TvSettingsPreferenceView(context)
        return ViewHolder(cardView)
    }

    override fun onBindViewHolder(holder: Presenter.ViewHolder?, item: Any?) {
        (item as? Preference<*>)?.also { (holder as ViewHolder).bind(it) }
    }

    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder?) {
        (viewHolder as? ViewHolder)?.unbind()
    }

    class ViewHolder(view: View) : Presenter.ViewHolder(view) {
        fun bind(preference: Preference<*>) {
            view.apply {
                findViewById<AppCompatTextView>(R.id.preferenceName).text = preference.name
                when (preference) {
                    is Preference.BooleanPreference -> when (preference.getValue() as Boolean) {
                        true -> {
                            findViewById<AppCompatTextView>(R.id.booleanPreferenceState).text =
                                context.getString(R.string.settings_option_on_text)
                        }
                        else -> {
                            findViewById<AppCompatTextView>(R.id.booleanPreferenceState).text =
                                context.getString(R.string.settings_option_off_text)
                        }
                    }
                    else -> Unit
                }
            }
        }

        /**
         * Clears the name and the state label, so a non-boolean item bound next shows no leftover
         * on or off text.
         */
        fun unbind() {
            view.apply {
                findViewById<AppCompatTextView>(R.id.preferenceName).text = null
                findViewById<AppCompatTextView>(R.id.booleanPreferenceState).text = null
            }
        }
    }
}
