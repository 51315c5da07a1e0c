package tv.vhx

import android.content.ComponentName
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.billing.PlayStoreStandIn

/**
 * Installs the Play Store stand-in (stubs/billing) as the device's billing service: binding
 * "com.android.vending.billing.InAppBillingService.BIND" connects to it.
 */
fun installPlayStore(): PlayStoreStandIn {
    val application = RuntimeEnvironment.getApplication()
    val store = PlayStoreStandIn(application.packageName)
    // Without this mapping, a bind to that component finds no service under Robolectric.
    shadowOf(application).setComponentNameAndServiceForBindService(
        ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), store)
    return store
}
