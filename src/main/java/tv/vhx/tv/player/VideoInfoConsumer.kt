/*
 * Takes each video info pushed by the reactive stream and starts playback if the permission check
 * passes, otherwise shows the gate.
 */
package tv.vhx.tv.player

import com.valrebex.player.vhx.model.VHXVideoInfo
import io.reactivex.functions.Consumer
import tv.vhx.permission.PermissionManager

class VideoInfoConsumer(private val fragment: TvPlaybackFragment) : Consumer<VHXVideoInfo> {

    override fun accept(it: VHXVideoInfo) {
        if (PermissionManager.hasPermission(it)) {
            fragment.startPlayback(it) { }
        } else {
            fragment.showIasGateIfPossible()
        }
    }
}
