/*
 * Loads the brand's collections and then, one after another in order, the first page of each,
 * turning each collection into a row of video cards. On success it replaces all rows with those
 * plus a settings row and removes any error screen. On failure it adds an error screen, or updates
 * the one already shown; its retry calls load again. Clicks go through the hosting TvHomeActivity,
 * which stacks the player and settings screens over this one. Every request is held in one
 * disposable container, which onDestroy clears.
 */
package tv.vhx.tv.home

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatTextView
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Presenter
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.video.Video
import tv.vhx.extension.addToContainer
import tv.vhx.tv.TvErrorFragment
import tv.vhx.tv.home.settings.Preference
import tv.vhx.tv.home.settings.TvQaSettingsFragment
import tv.vhx.tv.home.settings.TvSettingsCardView
import tv.vhx.tv.home.settings.preferences.TvSettingsPreferenceFragment
import tv.vhx.tv.player.TvPlaybackFragment
import tv.vhx.tv.presenter.CardPresenter
import tv.vhx.tv.presenter.NoShadowListRowPresenter
import tv.vhx.tv.utils.TypedArrayAdapter
import tv.vhx.util.Branded

/**
 * The TV home: a row of videos for each of the brand's collections, then a settings row (playback
 * settings, the QA settings in debug builds, sign out). A video opens the player; when the
 * catalogue can't be loaded, the error screen retries.
 */
class TvHomeFragment : RowsSupportFragment() {

    /** A card of the settings row. */
    enum class Setting(@StringRes val titleRes: Int) {
        PLAYBACK(R.string.settings_option_playback_title_tv_text),
        QA(R.string.tv_settings_qa_text),
        SIGN_OUT(R.string.settings_option_sign_out_text)
    }

    /**
     * showRows clears this adapter before filling it, so a reload never duplicates rows.
     */
    private val rowsAdapter = ArrayObjectAdapter(NoShadowListRowPresenter())
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        adapter = rowsAdapter
        // The clicked item is the card's own object, either a Video or a Setting.
        onItemViewClickedListener = OnItemViewClickedListener { _, item, _, _ -> onItemClicked(item) }
        // Loading starts when the fragment is created, so it runs once per instance unless a retry
        // or the activity calls load again.
        load()
    }

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }

    /** The collections and their first page of videos; then the rows, or the error screen. */
    fun load() {
        // concatMapSingle keeps the rows in collection order and runs one request at a time. A
        // single failed request fails the whole load and shows the error screen instead of partial
        // rows. Collections with no videos are filtered out.
        RestClient.apiServices.collections(Branded.id, null)
            .flatMapObservable { page -> Observable.fromIterable(page.items) }
            .concatMapSingle { collection ->
                RestClient.apiServices.collectionItems(collection.id, 1).map { page ->
                    ListRow(HeaderItem(collection.id, collection.name), TypedArrayAdapter<Video>(CardPresenter()).apply {
                        // Each video keeps a reference to its collection, which the player later
                        // receives as the up-next collection.
                        addAll(0, page.items.filterIsInstance<Video>().onEach { it.upNextCollection = collection })
                    })
                }
            }
            .filter { it.adapter.size() > 0 }
            .toList()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ rows -> showRows(rows) }, { showError() })
            .addToContainer(disposables)
    }

    private fun showRows(rows: List<ListRow>) {
        // A later successful load, such as a retry, removes the error screen.
        errorFragment?.let { parentFragmentManager.beginTransaction().remove(it).commit() }
        val settings = ArrayObjectAdapter(SettingsCardPresenter()).apply {
            add(Setting.PLAYBACK)
            // Playback is always listed; QA appears only in debug builds, and sign out only when
            // the user is signed in.
            if (Branded.debug) add(Setting.QA)
            if (VHXApplication.preferences.isLoggedIn) add(Setting.SIGN_OUT)
        }
        rowsAdapter.clear()
        // The settings row always comes last. Its header has no id, while collection rows use the
        // collection id.
        rowsAdapter.addAll(0, rows + ListRow(HeaderItem(getString(R.string.tv_settings_row_title)), settings))
    }

    /**
     * Found by tag in the parent manager, so a second failure reuses the screen added after the
     * first.
     */
    private val errorFragment get() = parentFragmentManager.findFragmentByTag(ERROR_TAG) as? TvErrorFragment

    private fun showError() {
        // If an error screen exists, only its loading state is stopped; otherwise a new one, whose
        // retry calls load, is added into this fragment's container by its id.
        errorFragment?.stopLoading() ?: parentFragmentManager.beginTransaction()
            .add(id, TvErrorFragment.newInstance { load() }, ERROR_TAG).commit()
    }

    private fun onItemClicked(item: Any?) {
        // Clicks are ignored when the host is not the TV activity.
        val activity = activity as? TvHomeActivity ?: return
        when (item) {
            is Video -> activity.navigateToFragment(TvPlaybackFragment(item.id, item.upNextCollection?.id))
            Setting.PLAYBACK -> activity.navigateToFragment(TvSettingsPreferenceFragment.newInstance(Preference.Category.PLAYBACK))
            Setting.QA -> activity.navigateToFragment(TvQaSettingsFragment())
            // Sign out asks for confirmation first; the answer comes back through
            // onActivityResult.
            Setting.SIGN_OUT -> TvFullScreenDialog.newInstanceForSignOut(this).show(parentFragmentManager)
        }
    }

    /** The sign-out dialog's answer: confirmed, the user is signed out and the app starts again. */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any other request code, or any answer other than confirm, leaves the user signed in.
        if (requestCode == TvFullScreenDialog.SIGN_OUT_CODE && resultCode == TvFullScreenDialog.CODE_CONFIRM) {
            VHXApplication.signOut()
            // Offline content is cleared before the app restarts.
            VimeoOTTApiClient.clearOfflineContent()
            activity?.let { VHXApplication.restart(it) }
        }
    }

    private class SettingsCardPresenter : Presenter() {
        override fun onCreateViewHolder(parent: ViewGroup) = ViewHolder(TvSettingsCardView(parent.context))

        override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) {
            // Settings cards hide the icon and show only the title.
            viewHolder.view.findViewById<View>(R.id.settingsCardIcon).visibility = View.GONE
            viewHolder.view.findViewById<AppCompatTextView>(R.id.settingsCardTitle).setText((item as Setting).titleRes)
        }

        override fun onUnbindViewHolder(viewHolder: ViewHolder) = Unit
    }

    companion object {
        private const val ERROR_TAG = "TvHomeFragment.error"
    }
}
