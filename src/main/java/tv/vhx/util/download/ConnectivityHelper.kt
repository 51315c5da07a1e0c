/*
 * Checks the network with the application context, for callers that hold no context.
 */
package tv.vhx.util.download

import tv.vhx.VHXApplication
import tv.vhx.util.connectivity.NetworkHelper

object ConnectivityHelper {

    val hasNetworkAccess: Boolean
        get() = NetworkHelper.isNetworkAvailable(VHXApplication.context)
}
