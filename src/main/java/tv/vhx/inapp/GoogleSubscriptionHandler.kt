/*
 * Connects to the store's in-app billing service through a bound service connection and posts
 * subscription details, owned purchases and purchase outcomes into the live data fields inherited
 * from SubscriptionHandler. onResume binds at most once, guarded by startedInAppService. When the
 * connection arrives, onServiceConnected runs the subscription and purchase queries on a
 * background thread through retryOnException, then replays any activity result that came in before
 * the service was ready. buy opens the store's purchase screen with REQUEST_CODE, and
 * onActivityResult turns the returned result code into a purchase outcome. Disconnection or
 * exhausted retries clear the service and the flag so the next onResume binds again.
 */
package tv.vhx.inapp

import android.app.Activity
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder

import androidx.fragment.app.FragmentActivity

import com.android.vending.billing.IInAppBillingService
import com.google.gson.Gson

import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.UUID

import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.extension.flattenMap
import tv.vhx.util.Branded

/**
 * Matches the request code that onActivityResult checks; once the service is bound, results
 * carrying any other code are ignored.
 */
private const val REQUEST_CODE = 1001

private const val API_VERSION = 3

private const val SUBSCRIPTIONS_TYPE = "subs"

private const val SUCCESS_CODE = 0

/**
 * Pause in milliseconds between attempts in retryOnException, so five failing attempts take about
 * ten seconds before it gives up.
 */
private const val RETRY_INTERVAL = 2000L

private const val BUY_INTENT_KEY = "BUY_INTENT"

private const val RESPONSE_CODE_KEY = "RESPONSE_CODE"

private const val PURCHASE_LIST_KEY = "INAPP_PURCHASE_DATA_LIST"

private const val ITEM_ID_LIST_KEY = "ITEM_ID_LIST"

private const val SUBSCRIPTIONS_DETAILS_LIST_KEY = "DETAILS_LIST"

private const val EXCEPTION_FAILED_WITH_CODE_MESSAGE = "Purchase failed with response code: %d"

private const val EXCEPTION_BUY_INTENT_NOT_AVAILABLE_MESSAGE = "Buy intent not a available"

class GoogleSubscriptionHandler(targetActivity: FragmentActivity) :
    SubscriptionHandler(WeakReference(targetActivity)), ServiceConnection {

    /**
     * Logged only when every retry of the initial queries has failed; it carries no message.
     */
    class SubscriptionsFetchFailedException : Exception()

    private var service: IInAppBillingService? = null

    /**
     * Written from the main thread and from the retry thread, and read by the retry loop so that
     * it stops once the connection is lost or dropped.
     */
    @Volatile
    private var startedInAppService: Boolean = false

    /**
     * Holds one activity result that arrived while no service was bound, so onServiceConnected can
     * replay it; a newer result overwrites an older one.
     */
    private var currentInAppActivityResult: InAppActivityResult? = null

    override fun onResume() {
        startInAppService()
    }

    override fun onDestroy() {
        try {
            // Unbinding throws when no binding is registered, so the exception is only printed.
            targetActivityRef.get()?.unbindService(this)
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        service = null
        // Clearing the flag stops any retry loop at its next check and lets startInAppService bind
        // again.
        startedInAppService = false
    }

    override fun onServiceConnected(name: ComponentName?, candidateService: IBinder?) {
        // asInterface yields null for a null binder, in which case nothing is queried.
        IInAppBillingService.Stub.asInterface(candidateService)?.let { inAppBillingService ->
            service = inAppBillingService
            // The queries are blocking remote calls, so they run on the retry thread; if either
            // throws, the whole block is repeated, including a subscription query that already
            // succeeded.
            retryOnException(block = {
                requestSubscriptions()
                requestPurchases()
                currentInAppActivityResult?.let {
                    // service is set by now, so this call takes the REQUEST_CODE branch instead of
                    // storing the result again.
                    onActivityResult(it.requestCode, it.resultCode, it.data)
                    currentInAppActivityResult = null
                }

            }, afterMaximumTries = {
                AnalyticsClient.logException(SubscriptionsFetchFailedException())
                if (subscriptionsLiveData.value == null) {
                    // Only fields that have no value yet are marked failed, so a result posted by
                    // an earlier try is kept.
                    subscriptionsLiveData.postValue(RequestResult.Failed())
                }
                if (purchasesLiveData.value == null) {
                    purchasesLiveData.postValue(RequestResult.Failed())
                }
                try {
                    // After giving up, the binding is dropped, and the cleared flag lets the next
                    // onResume bind and run the queries from the start.
                    targetActivityRef.get()?.unbindService(this)
                } catch (exception: Exception) {
                    exception.printStackTrace()
                }
                service = null
                startedInAppService = false
            })
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A result that arrives with no bound service is stored and a bind is started, so that
        // onServiceConnected can replay it.
        if (service == null) {
            currentInAppActivityResult = InAppActivityResult(requestCode, resultCode, data)
            startInAppService()
        } else if (requestCode == REQUEST_CODE) {
            try {
                // The data intent is not read; only the result code decides the outcome.
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        purchaseResultLiveData.postValue(RequestResult.Completed(true))
                    }
                    Activity.RESULT_CANCELED -> {
                        purchaseResultLiveData.postValue(RequestResult.Completed(false))
                    }
                    else -> {
                        purchaseResultLiveData.postValue(RequestResult.Failed())
                    }

                }
            } catch (exception: Exception) {
                AnalyticsClient.logException(exception)
                purchaseResultLiveData.postValue(RequestResult.Failed())
            }
        }
    }

    /**
     * Lists owned subscriptions with a blocking remote call, and here it runs on the retry thread;
     * it does nothing without a bound service, and a thrown exception reaches retryOnException.
     */
    override fun requestPurchases() {
        service?.let {
            val strings = it.getPurchases(
                API_VERSION,
                Branded.appPackage,
                SUBSCRIPTIONS_TYPE,
                null
            ).getStringArrayList(PURCHASE_LIST_KEY)

            // A missing purchase list is reported as failure, while an empty list gives a
            // completed empty result.
            if (strings == null) {
                purchasesLiveData.postValue(RequestResult.Failed())
            } else {
                // Sorted with PurchaseData.compareTo, so auto-renewing purchases come first and
                // then the newest.
                purchasesLiveData.postValue(RequestResult.Completed(strings.map {
                    Gson().fromJson(
                        it,
                        PurchaseData::class.java
                    )
                }.sorted()))
            }
        }
    }

    /**
     * getBuyIntent is a blocking remote call, so it runs on a new thread; the outcome arrives
     * later through onActivityResult with REQUEST_CODE.
     */
    override fun buy(targetActivity: Activity, itemId: String) {
        Thread(Runnable {
            try {
                val developerPayload = UUID.randomUUID().toString()
                val buyIntent = service?.getBuyIntent(
                    API_VERSION,
                    Branded.appPackage,
                    itemId,
                    SUBSCRIPTIONS_TYPE,
                    developerPayload
                )?.getParcelable<PendingIntent>(BUY_INTENT_KEY)
                // A null intent covers both an unbound service and a response without BUY_INTENT,
                // and both post Failed.
                if (buyIntent != null) {
                    // The three zeros are the flag mask, the flag values and the extra flags, so
                    // no flags are changed on the launched intent.
                    targetActivity.startIntentSenderForResult(
                        buyIntent.intentSender,
                        REQUEST_CODE,
                        Intent(),
                        0,
                        0,
                        0
                    )
                } else {
                    AnalyticsClient.logException(Exception(EXCEPTION_BUY_INTENT_NOT_AVAILABLE_MESSAGE))
                    purchaseResultLiveData.postValue(RequestResult.Failed())
                }
            } catch (e: Exception) {
                AnalyticsClient.logException(e)
                purchaseResultLiveData.postValue(RequestResult.Failed())
            }
        }).start()
    }

    private fun startInAppService() {
        // The flag is set right after the bind request and before onServiceConnected runs, so
        // repeated onResume calls do not bind twice; it is set even when the activity is gone and
        // no bind took place.
        if (!startedInAppService) {
            val serviceIntent = Intent("com.android.vending.billing.InAppBillingService.BIND").apply {
                setPackage("com.android.vending")
            }
            targetActivityRef.get()
                ?.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE)
            startedInAppService = true
        }
    }

    private fun requestSubscriptions() {
        val subscriptionsResult = service?.let {
            it.getSkuDetails(API_VERSION, Branded.appPackage,
                SUBSCRIPTIONS_TYPE, Bundle().apply {
                    putStringArrayList(
                        ITEM_ID_LIST_KEY,
                        ArrayList(Branded.subscriptionIds)
                    )
                })
        }

        // A null result from a missing service also lands here, because null differs from
        // SUCCESS_CODE, and the message then shows null.
        if (subscriptionsResult?.getInt(RESPONSE_CODE_KEY) != SUCCESS_CODE) {
            val exception =
                Exception(String.format(EXCEPTION_FAILED_WITH_CODE_MESSAGE, subscriptionsResult?.getInt(RESPONSE_CODE_KEY)))
            AnalyticsClient.logException(exception)
            subscriptionsLiveData.postValue(RequestResult.Failed())

        } else {
            // A missing DETAILS_LIST is treated as an empty list, which still posts Completed.
            val subscriptions = (subscriptionsResult.getStringArrayList(SUBSCRIPTIONS_DETAILS_LIST_KEY)
                ?: emptyList<String>()).flattenMap {
                Gson().fromJson(it, Subscription::class.java)
            }

            // The trial lengths are written into Branded before posting, so observers see them
            // already set; an id that is absent leaves the earlier value.
            subscriptions.firstOrNull { it.id == Branded.monthlySubscriptionId }?.let {
                Branded.svodMonthlyFreeTrialLength = it.trialPeriod
            }

            subscriptions.firstOrNull { it.id == Branded.yearlySubscriptionId }?.let {
                Branded.svodYearlyFreeTrialLength = it.trialPeriod
            }

            subscriptionsLiveData.postValue(RequestResult.Completed(subscriptions))
        }
    }

    /**
     * With the default of 5, a block that always throws runs five times, sleeping 2000 ms after
     * each failure, and then afterMaximumTries runs; if the flag is cleared meanwhile, the thread
     * exits without calling it.
     */
    private fun retryOnException(
        maxRetries: Int = 5,
        block: () -> Unit,
        afterMaximumTries: () -> Unit
    ) {
        // Runs the block on a background thread, retrying after a pause while the service stays started.
        Thread(Runnable {
            var tries = 0
            while (tries < maxRetries) {
                if (!startedInAppService) {
                    return@Runnable
                }
                try {
                    block()
                    return@Runnable
                } catch (exception: Exception) {
                    tries++
                    Thread.sleep(RETRY_INTERVAL)
                }
            }
            afterMaximumTries()
        }).start()
    }

    override fun clearPurchases() {
        super.clearPurchases()
    }
}
