/*
 * Runs one in-app purchase at a time and turns its outcome into a single callback on a
 * PaymentListener. The public buy stores the listener and registers a one-shot observer on the
 * shared purchase-result LiveData. It then hands the item to the subclass's buy. A Completed(true)
 * result clears the cached purchases, observes the purchases LiveData once and calls
 * requestPurchases, and the first purchase returned is reported as the success. The three LiveData
 * holders live in the companion, so every handler instance shares them.
 */
package tv.vhx.inapp

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import java.lang.ref.WeakReference
import tv.vhx.util.download.observeOnce

/**
 * Abstract class to support subscription/purchasing
 */
abstract class SubscriptionHandler(val targetActivityRef: WeakReference<FragmentActivity>) {

    /**
     * Read through the weak reference each time, so this keeps no strong reference to the activity;
     * null once it is gone.
     */
    val lifecycleOwner: LifecycleOwner? get() = targetActivityRef.get()

    abstract fun onResume()
    protected abstract fun buy(targetActivity: Activity, itemId: String)

    open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }

    protected open fun requestPurchases() {}

    open fun clearPurchases() {
        purchasesLiveData.value = null
    }

    open fun onDestroy() {}

    fun buy(subscriptionId: String, paymentListener: PaymentListener) {
        // A listener is still set while a purchase is in progress, so a second request is refused
        // with paymentCanceled instead of replacing the first listener.
        if (currentPaymentListener != null) {
            // handle already buying
            paymentListener.paymentCanceled()
            return
        }
        // If the activity has already been collected, nothing happens and the listener gets no
        // callback at all.
        targetActivityRef.get()?.let { targetActivity ->
            currentPaymentListener = paymentListener
            // The activity is the lifecycle owner, so the one-shot observer is bound to that
            // activity's lifecycle.
            observeNextPurchaseResult(targetActivity, onPurchaseResult)
            buy(targetActivity, subscriptionId)
        }
    }

    // holds the currently buy requesting payment listener, so it can deliver UI info to the interested client
    private var currentPaymentListener: PaymentListener? = null
    /**
     * Failed ends the purchase as a failure, and Completed(false) is treated as a user cancel.
     */
    private val onPurchaseResult: (RequestResult<Boolean>) -> Unit = { buyResult ->
        if (buyResult is RequestResult.Failed) {
            currentPaymentListener?.paymentFailed()
            currentPaymentListener = null
        } else if (buyResult is RequestResult.Completed) {
            if (buyResult.value) {
                // This is posted to the main looper because clearPurchases assigns LiveData.value,
                // which must run on the main thread.
                Handler(Looper.getMainLooper()).post {
                    lifecycleOwner?.let {
                        // The previously cached purchase list is dropped before the fresh request
                        // is made below.
                        clearPurchases()
                        observePurchasesOnce(it) { purchasesResult ->
                            if (purchasesResult is RequestResult.Completed) {
                                val purchases = purchasesResult.value
                                if (purchases.isNotEmpty()) {
                                    currentPaymentListener?.paymentSuccessful(purchases[0])
                                } else {
                                    currentPaymentListener?.paymentFailed()
                                }
                            } else if (purchasesResult is RequestResult.Failed) {
                                currentPaymentListener?.paymentFailed()
                            }
                            // The listener is released whatever the outcome, so a later buy is
                            // accepted.
                            currentPaymentListener = null
                        }
                    }
                    requestPurchases()
                }
            } else {
                currentPaymentListener?.paymentCanceled()
                currentPaymentListener = null
            }
        }
        purchaseResultLiveData.postValue(null)
    }

    /**
     * Completed wraps the payload, while Failed carries no value.
     */
    sealed class RequestResult<T> {
        class Completed<T>(val value: T) : RequestResult<T>()
        class Failed<T>: RequestResult<T>()
    }

    companion object {

        internal val subscriptionsLiveData = MutableLiveData<RequestResult<List<Subscription>>>()
        internal val purchasesLiveData = MutableLiveData<RequestResult<List<PurchaseData>>>()
        internal val purchaseResultLiveData = MutableLiveData<RequestResult<Boolean>>()

        fun observeSubscriptionsOnce(lifecycleOwner: LifecycleOwner, block: (RequestResult<List<Subscription>>) -> Unit) {
            observeOnce(subscriptionsLiveData, lifecycleOwner, block)
        }

        fun observePurchasesOnce(lifecycleOwner: LifecycleOwner, block: (RequestResult<List<PurchaseData>>) -> Unit) {
            observeOnce(purchasesLiveData, lifecycleOwner, block)
        }

        // called after a purchase is complete.
        fun observeNextPurchaseResult(lifecycleOwner: LifecycleOwner, block: (RequestResult<Boolean>) -> Unit) {
            observeOnce(purchaseResultLiveData, lifecycleOwner, block)
        }
    }
}
