package tv.vhx.permission

import android.app.Activity
import android.content.Context
import com.valrebex.player.vhx.model.VHXVideoInfo
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.models.Customer
import tv.vhx.api.models.video.Video
import tv.vhx.tvod.PurchaseManager
import tv.vhx.util.Branded

/**
 * Whether the signed-in customer may watch and use My List, from the server's description of the
 * customer (preference customer): an active subscription to the brand's product.
 */
object PermissionManager {

    /**
     * Signed out, or with no stored customer, means no permission.
     */
    fun hasPermission(): Boolean = VHXApplication.preferences.run { isLoggedIn && customer?.hasSubscriptionFor(Branded.id) == true }

    /** A free video, a subscriber, or a video of the purchase items fetched last. */
    fun hasPermission(video: Video): Boolean = video.isFree || hasPermission() || PurchaseManager.isInLastPurchaseItems(video)

    fun hasPermission(videoInfo: VHXVideoInfo): Boolean =
        videoInfo.isFree || hasPermission() || PurchaseManager.isInLastPurchaseItems(videoInfo.vhxId)

    /** Asks the server for the signed-in customer, then calls back on the main thread (unless the activity is gone). */
    fun updatePermissionStatus(context: Context, callback: (Boolean) -> Unit) {
        val preferences = VHXApplication.preferences
        // Signed out, no request is made; the chain goes straight to its error path.
        val customer = if (preferences.isLoggedIn) RestClient.apiServices.me() else Single.error<Customer>(IllegalStateException("Signed out"))
        customer.subscribeOn(Schedulers.io())
            .doOnSuccess { preferences.customer = it }
            .doOnError { if (!preferences.isLoggedIn) preferences.customer = null }
            .map { hasPermission() }
            .onErrorReturn { hasPermission() }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { granted -> if ((context as? Activity)?.isFinishing != true) callback(granted) }
    }
}
