/*
 * Fills the account views from the stored preferences each time the fragment resumes or is shown
 * again. Help center sections come from a fragment-scoped view model and are handed to a list
 * adapter. The sign in/out button checks the login state again when tapped instead of using the
 * state from when it was drawn. Tapping an article opens its URL with ACTION_VIEW, and only when
 * the view model returns one.
 */
package tv.vhx.profile

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.support.HelpCenterAdapter
import tv.vhx.support.HelpCenterViewModel
import tv.vhx.ui.subscription.LaunchOptions

/** The Profile tab: the account with sign in or sign out, and the brand's help center. */
class ProfileFragment : BaseFragment() {

    /**
     * Scoped to this fragment, so the loaded sections outlive a recreated view, for example after
     * rotation.
     */
    private val helpCenter by lazy { ViewModelProvider(this).get(HelpCenterViewModel::class.java) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflate(inflater, R.layout.fragment_profile, container)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val list = view.findViewById<RecyclerView>(R.id.profile_help_center_list)
        list.layoutManager = LinearLayoutManager(view.context)
        // Observed with the view's lifecycle owner, so each recreated view gets its own observer
        // and the old one goes away with the old view. Every emission replaces the adapter, and an
        // empty list hides the title.
        helpCenter.sections.observe(viewLifecycleOwner, Observer { sections ->
            view.findViewById<View>(R.id.profile_help_center_title).visibility = if (sections.isEmpty()) View.GONE else View.VISIBLE
            list.adapter = HelpCenterAdapter(sections) { articleId -> openArticle(articleId) }
        })
        helpCenter.load()
    }

    override fun onResume() {
        super.onResume()
        // Refreshed on every resume because a sign-in or sign-out elsewhere changes the
        // preferences read here.
        showAccount()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Showing the tab after it was hidden skips onResume, so the account is refreshed here
        // too.
        if (!hidden) showAccount()
    }

    private fun showAccount() {
        val preferences = VHXApplication.preferences
        val signedIn = preferences.isLoggedIn
        findViewById<TextView>(R.id.profile_name)?.text =
            if (signedIn) preferences.userName ?: preferences.userEmail else getString(R.string.profile_signed_out_text)
        findViewById<TextView>(R.id.profile_email)?.apply {
            // The email is set even when signed out, but the view is hidden then.
            text = preferences.userEmail
            visibility = if (signedIn) View.VISIBLE else View.GONE
        }
        findViewById<Button>(R.id.profile_sign_in_out_button)?.apply {
            setText(if (signedIn) R.string.profile_sign_out_button else R.string.profile_sign_in_button)
            setOnClickListener {
                // The login state is read again at tap time, because it may have changed since the
                // button was last set up.
                if (VHXApplication.preferences.isLoggedIn) {
                    homeActivity?.signOutPressed()
                } else {
                    homeActivity?.launchSubscriptionGate(LaunchOptions(skipStart = true))
                }
            }
        }
    }

    private fun openArticle(articleId: Long) {
        // Nothing starts when the view model has no URL for the article.
        helpCenter.articleUrl(articleId)?.let { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
    }
}
