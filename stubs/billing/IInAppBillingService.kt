/*
 * Stand-in for Google Play's in-app billing service interface (API 3), which the Play Store app
 * serves on a device and no library publishes. Main source (build/prepare.sh adds stubs/billing to
 * the app's sources), since GoogleSubscriptionHandler calls it; PlayStoreStandIn is the service
 * behind it. See README, "Stand-ins".
 */
package com.android.vending.billing

import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.IInterface

interface IInAppBillingService : IInterface {

    fun getSkuDetails(apiVersion: Int, packageName: String, type: String, skusBundle: Bundle): Bundle

    fun getPurchases(apiVersion: Int, packageName: String, type: String, continuationToken: String?): Bundle

    fun getBuyIntent(apiVersion: Int, packageName: String, sku: String, type: String, developerPayload: String?): Bundle

    /** The service side, as an AIDL stub: a local binder that hands out itself. */
    abstract class Stub : Binder(), IInAppBillingService {
        init {
            attachInterface(this, DESCRIPTOR)
        }

        override fun asBinder(): IBinder = this

        companion object {
            private const val DESCRIPTOR = "com.android.vending.billing.IInAppBillingService"

            /**
             * A remote binder gives null here; generated AIDL code wraps it in a proxy.
             */
            fun asInterface(binder: IBinder?): IInAppBillingService? =
                binder?.queryLocalInterface(DESCRIPTOR) as? IInAppBillingService
        }
    }
}
