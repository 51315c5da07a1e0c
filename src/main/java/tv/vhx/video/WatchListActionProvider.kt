/*
 * Builds a square image button for an action bar that adds the current video to the branded
 * product's watch list, or removes it. Each tap checks permission and flips the button's selected
 * state at once. After 500 ms without taps, a request is made only if that state differs from the
 * list. The request's result then sets the state and shows a toast. Set video before taps. The
 * selected property and onPerformDefaultAction need onCreateActionView to have run first, since
 * view is lateinit.
 */
package tv.vhx.video

import android.content.Context
import android.view.View
import android.widget.ImageView
import androidx.core.view.ActionProvider
import com.jakewharton.rxbinding2.view.RxView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import java.util.concurrent.TimeUnit
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.video.Video
import tv.vhx.branded.brandedProductApiClient
import tv.vhx.permission.PermissionManager
import tv.vhx.util.SizeHelper

class WatchListActionProvider(context: Context) : ActionProvider(context) {

    private lateinit var view: View

    /**
     * Told of a Forbidden WATCH_LIST action when a tap comes without permission; when null, such
     * taps only clear the selection.
     */
    var onActionListener: ((action: VHXVideoActionBar.Action) -> Unit)? = null

    /**
     * Passed unchanged to the add and remove requests, and may stay null.
     */
    var parentCollectionId: Long? = null

    var video: Video? = null

    /** The taps' pipeline of the current action view; a new action view replaces it. */
    private var clicks: Disposable? = null

    /**
     * Reads and writes the action view directly, so using it before onCreateActionView throws.
     */
    var selected: Boolean
        get() = view.isSelected
        set(value) { view.isSelected = value }

    override fun onCreateActionView(): View {
        val imageView = ImageView(context)
        imageView.setImageResource(R.drawable.my_list_button_light)
        imageView.scaleType = ImageView.ScaleType.CENTER_INSIDE

        val width = SizeHelper.getPixels(context, 48f)
        imageView.minimumWidth = width
        imageView.minimumHeight = width

        view = imageView

        // Ends the pipeline of an earlier action view, so only the newest one answers taps.
        clicks?.dispose()
        clicks = RxView.clicks(view)
            .map { PermissionManager.hasPermission() }
            .doOnNext { hasPermission ->
                if (hasPermission) {
                    selected = !selected
                } else {
                    selected = false
                    onActionListener?.invoke(VHXVideoActionBar.Action.Forbidden(VHXVideoActionBar.Action.Forbidden.Target.WATCH_LIST))
                }
            }
            .debounce(500, TimeUnit.MILLISECONDS)
            // Taps that leave the view as the list has it (a tap undone by the next) ask nothing.
            .filter { it && video?.let { video -> selected != VimeoOTTApiClient.brandedProductApiClient.myListManager.isOnMyList(video) } != false }
            .flatMapSingle {
                VimeoOTTApiClient.brandedProductApiClient.myListManager.run {
                    // A missing video raises an error, which ends up in doOnError like a failed
                    // request.
                    val video = video ?: throw NullPointerException()
                    // The list's state, not the button's, picks the request, and the Single then
                    // reports the opposite of that state.
                    val wasSelected = isOnMyList(video)
                    val source = when (wasSelected) {
                        true -> removeFromWatchlist(video, parentCollectionId, Screen.VIDEO_DETAIL)
                        else -> addToWatchlist(video, parentCollectionId, Screen.VIDEO_DETAIL)
                    }
                    // Emits whether the video is on the list after the request
                    source.toSingle { !wasSelected }
                }
            }
            .observeOn(AndroidSchedulers.mainThread())
            // A failed request is shown and undone, then the taps are followed again.
            .doOnError {
                // The selection still holds the state the user asked for, so selected means an add
                // failed. For example, a tap to add sets it true, the add error shows, and the
                // flip below returns it to false.
                when {
                    selected -> VHXApplication.showToast(R.string.general_actions_my_list_add_error)
                    !selected -> VHXApplication.showToast(R.string.general_actions_my_list_remove_error)
                }
                selected = !selected
            }
            .retry()
            .subscribeBy(
                onNext = { isOnMyList ->
                    this.view.isSelected = isOnMyList
                    when (isOnMyList) {
                        true -> {
                            VHXApplication.showToast(R.string.general_my_list_added_message_text)
                        }
                        false -> {
                            VHXApplication.showToast(R.string.general_my_list_removed_message_text)
                        }
                    }
                }
            )

        return view
    }

    /**
     * Goes through the view's click listener, so the default action runs the same tap pipeline,
     * permission check and debounce included.
     */
    override fun onPerformDefaultAction(): Boolean {
        view.callOnClick()
        return true
    }

}
