/*
 * Runs the subscription gate that HomeActivity shows signed-out users, under Robolectric, against
 * a local API server and the store object installPlayStore returns. Gate wraps the activity and
 * reads SubscriptionFragment's private currentStep by reflection, so tests can check which
 * SubscriptionStep is shown and find views inside it; the helpers type into LineEditText fields
 * and click by id. setUp clears the handler's shared LiveData before each test. The tests then
 * drive sign-in, sign-up with and without a paid purchase, restore, magic link, the Amazon
 * purchase path and expiry, checking preferences and the server's customer status.
 */
package tv.vhx.ui.subscription

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.api.ApiServer
import stubs.billing.PlayStoreStandIn
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.subscription.SubscriptionUser
import tv.vhx.inapp.AmazonSubscriptionHandler
import tv.vhx.inapp.PurchaseData
import tv.vhx.inapp.SubscriptionHandler
import com.amazon.device.iap.internal.model.PurchaseResponseBuilder
import com.amazon.device.iap.internal.model.PurchaseUpdatesResponseBuilder
import com.amazon.device.iap.internal.model.ReceiptBuilder
import com.amazon.device.iap.internal.model.UserDataBuilder
import com.amazon.device.iap.model.ProductType
import com.amazon.device.iap.model.PurchaseResponse
import com.amazon.device.iap.model.PurchaseUpdatesResponse
import com.amazon.device.iap.model.Receipt
import com.amazon.device.iap.model.RequestId
import org.robolectric.RuntimeEnvironment
import java.util.Date
import tv.vhx.home.HomeActivity
import tv.vhx.home.startHome
import tv.vhx.idleMainUntil
import tv.vhx.installPlayStore
import tv.vhx.startApiServer
import tv.vhx.ui.subscription.stepviews.PlansStepView
import tv.vhx.ui.subscription.stepviews.signup.FinishSubscriptionStepView
import tv.vhx.ui.subscription.utils.IconDescriptionButton
import tv.vhx.ui.subscription.utils.LineEditText
import tv.vhx.util.Branded
import java.time.Duration

/**
 * The sign-up, sign-in and subscription jobs through the gate HomeActivity shows (SubscriptionFragment),
 * against the API server and store stand-ins (the TV sign-in is TvAppTest's).
 */
@RunWith(RobolectricTestRunner::class)
class SubscriptionFlowTest {

    private lateinit var server: ApiServer
    private lateinit var store: PlayStoreStandIn
    /**
     * This is a getter, so VHXApplication.preferences is read again on every access.
     */
    private val preferences get() = VHXApplication.preferences

    @Before
    fun setUp() {
        server = startApiServer()
        store = installPlayStore()
        // The store's answers live in the handler's companion: none is left from another test.
        SubscriptionHandler.subscriptionsLiveData.value = null
        SubscriptionHandler.purchasesLiveData.value = null
    }

    @After
    fun tearDown() = server.shutdown()

    /** The gate HomeActivity shows a signed-out user (SubscriptionFragment), at the stored step. */
    private fun host(): Gate {
        val activity = startHome(HomeActivity::class.java).get()
        // stepOf gives null until the fragment exists and has set its first step, so this waits
        // for both.
        idleMainUntil { activity.findSubscriptionFragment()?.let(Gate::stepOf) != null }
        return Gate(activity)
    }

    private class Gate(val activity: HomeActivity) {
        companion object {
            /**
             * The field is looked up once for the class; isAccessible lets the private field be
             * read.
             */
            private val currentStep = SubscriptionFragment::class.java.getDeclaredField("currentStep").apply { isAccessible = true }
            fun stepOf(fragment: SubscriptionFragment) = currentStep.get(fragment) as SubscriptionStep<*>?
        }
        /**
         * Read again on each access, so it follows step changes; it gives null once the fragment
         * is gone.
         */
        val step get() = activity.findSubscriptionFragment()?.let(::stepOf)
        /**
         * Throws NullPointerException when there is no step or its view is not yet created.
         */
        fun <T : View> find(id: Int): T = step!!.view!!.findViewById(id)
        fun getString(id: Int) = activity.getString(id)
    }

    /**
     * Setting the inner EditText's text fires its text watchers as typing would, which is what
     * enables or disables the continue buttons.
     */
    private fun Gate.type(id: Int, text: String) = find<LineEditText>(id).editText.setText(text)

    private fun Gate.click(id: Int) = find<View>(id).performClick()

    /** From the start step to the password step of [email]. */
    private fun toPasswordStep(host: Gate, email: String) {
        // Brands limited to sign-in show a different start button.
        host.click(if (Branded.signInOnly) R.id.start_sign_in_only_sign_in_button else R.id.start_sign_in_button)
        host.type(R.id.signin_email, email)
        host.click(R.id.signin_continue)
        idleMainUntil { host.step is SubscriptionStep.SignInPassword }
    }

    /**
     * Does not wait after the final click; callers wait for the outcome they expect.
     */
    private fun signInWithPassword(host: Gate, email: String, password: String) {
        toPasswordStep(host, email)
        host.type(R.id.sign_in_password_field, password)
        host.click(R.id.sign_in_password_continue)
    }

    private fun fillAccountForm(host: Gate, name: String, email: String) {
        host.type(R.id.new_account_name_field, name)
        host.type(R.id.new_account_email_field, email)
        // All accounts made by the form share this one password.
        host.type(R.id.new_account_password_field, "harbour9")
        host.click(R.id.new_account_continue_button)
    }

    /** The server's customer status for [email]: its JSON, or null when it has none. */
    private fun customerStatus(email: String): String? =
        OkHttpClient().newCall(Request.Builder().url(server.url + "customers/status?email=$email").build()).execute()
            .use { if (it.code == 404) null else it.body!!.string() }

    /**
     * Null when no dialog was shown or the latest one is not an AlertDialog.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as? AlertDialog

    @Test
    fun signInWithEmailAndPassword() {
        val host = host()
        host.click(R.id.start_sign_in_button)
        // An address without a domain keeps continue disabled; the keyboard's Done action then
        // shows the field's error and leaves the step at SignIn.
        host.type(R.id.signin_email, "ada@")
        assertFalse(host.find<View>(R.id.signin_continue).isEnabled)
        host.find<LineEditText>(R.id.signin_email).editText.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals(View.VISIBLE, host.find<View>(R.id.line_edit_text_error).visibility)
        assertTrue(host.step is SubscriptionStep.SignIn)

        host.type(R.id.signin_email, "ada@example.com")
        host.click(R.id.signin_continue)
        idleMainUntil { host.step is SubscriptionStep.SignInPassword }
        host.type(R.id.sign_in_password_field, "harbour0")
        host.click(R.id.sign_in_password_continue)
        // A wrong password shows a toast and keeps the user signed out.
        idleMainUntil { ShadowToast.getTextOfLatestToast() == host.getString(R.string.subscription_sign_in_incorrect_password_error) }
        assertFalse(preferences.isLoggedIn)

        host.type(R.id.sign_in_password_field, "harbour1")
        host.click(R.id.sign_in_password_continue)
        idleMainUntil { host.step is SubscriptionStep.Success }
        assertNotNull(preferences.privateOAuthToken)
        assertEquals("1", preferences.userId)
        assertEquals("Ada Lane", preferences.userDetails.name)
        // The success message closes the gate over the home screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SubscriptionStep.Success.SUCCESS_DISPLAY_MILLIS))
        idleMainUntil { host.activity.findSubscriptionFragment() == null }
    }

    @Test
    fun aNewUserSignsUpAndSubscribes() {
        var host = host()
        host.click(R.id.start_sign_up_button)
        // The plan buttons become visible only once the store's products have arrived.
        idleMainUntil { host.step?.view?.findViewById<View>(R.id.subscription_plans_monthly_button)?.visibility == View.VISIBLE }
        val monthly = host.find<IconDescriptionButton>(R.id.subscription_plans_monthly_button)
        assertEquals("Monthly · $4.99", monthly.title.toString())
        monthly.performClick()
        // Clicking a plan stores its product id on the SignUp step.
        assertEquals("tv.vhx.subscription.monthly", (host.step as SubscriptionStep.SignUp).subscriptionId)

        // The store leaves the purchase unpaid: no subscription, no customer.
        fillAccountForm(host, "Cleo Park", "cleo@example.com")
        // The form enters its loading state as soon as it is submitted, then leaves it once the
        // purchase attempt ends.
        assertTrue(host.step!!.view!!.isLoading)
        idleMainUntil { !host.step!!.view!!.isLoading }
        val failed = latestDialog()!!
        assertEquals(host.getString(R.string.subscription_purchase_failed_message_error), failed.findViewById<TextView>(android.R.id.message)?.text.toString())
        // The error dialog has a single OK button, and pressing it returns to the form.
        failed.getButton(DialogInterface.BUTTON_POSITIVE).run { assertEquals("OK", text.toString()); performClick() }
        idleMainUntil { !failed.isShowing }
        assertTrue(host.step is SubscriptionStep.SignUp)
        assertFalse(preferences.isLoggedIn)
        // No customer was created on the server for that address.
        assertNull(customerStatus("cleo@example.com"))

        // Paid in the store meanwhile: the flow resumes at the form, restores, then registers the purchase.
        val token = store.holdPurchase("tv.vhx.subscription.monthly")
        // A new activity resumes the gate at the stored SignUp step.
        host = host()
        assertTrue(host.step is SubscriptionStep.SignUp)
        fillAccountForm(host, "Cleo Park", "cleo@example.com")
        // The store now holds a paid purchase, so submitting the form offers to restore it instead
        // of buying again.
        idleMainUntil { latestDialog()?.isShowing == true && latestDialog()?.getButton(DialogInterface.BUTTON_POSITIVE)?.text == host.getString(R.string.subscription_restore_button) }
        latestDialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Restore stores the held token as pending purchase data and moves one step past SignUp;
        // the form is then filled again to register the account with that purchase.
        idleMainUntil { preferences.pendingSubscriptionPurchaseData?.purchaseToken == token && host.step?.previousStep is SubscriptionStep.SignUp }
        fillAccountForm(host, "Cleo Park", "cleo@example.com")
        idleMainUntil { host.step is SubscriptionStep.Success }
        assertTrue(preferences.isLoggedIn)
        assertTrue(customerStatus("cleo@example.com")!!.contains("\"status\":\"active\""))
    }

    @Test
    @Config(qualifiers = "mcc001")
    fun anAdSupportedBrandCreatesAFreeAccount() {
        // Under this configuration qualifier Branded.isAvod is true, and sign-up goes straight to
        // SignUp with no plan choice.
        assertTrue(Branded.isAvod)
        val host = host()
        host.click(R.id.start_sign_up_button)
        assertTrue(host.step is SubscriptionStep.SignUp)
        fillAccountForm(host, "Dan Reyes", "dan@example.com")
        idleMainUntil { host.step is SubscriptionStep.Success }
        assertTrue(preferences.isLoggedIn)
        // The account is created with an empty subscriptions list.
        assertTrue(customerStatus("dan@example.com")!!.contains("\"subscriptions\":[]"))
    }

    @Test
    fun aPaidPurchaseTheServerRefusesEndsOnTheErrorScreenWithoutTheSpinner() {
        preferences.pendingSubscriptionUser = SubscriptionUser(email = "cleo@example.com")
        preferences.pendingSubscriptionPurchaseData = PurchaseData(productId = "tv.vhx.subscription.monthly", amazonUserId = null, amazonMarketPlace = null)
        // A pending user and pending purchase data make the sign-up button resume at finishing the
        // subscription, with failSubscription holding the refusal code.
        preferences.failSubscription = "payment_required"
        val host = host()
        host.click(R.id.start_sign_up_button)
        idleMainUntil { (host.step?.view as? FinishSubscriptionStepView)?.state == FinishSubscriptionStepView.State.ERROR }
        // One more second of looper time lets any delayed update run, after which the progress bar
        // must still be INVISIBLE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.INVISIBLE, host.step!!.view!!.progressBar!!.visibility)
        // Its contact-support link opens the brand's help center.
        host.step!!.view!!.findViewById<View>(R.id.new_account_support_button).performClick()
        assertEquals(Branded.helpUrl, shadowOf(host.activity).nextStartedActivity.dataString)
    }

    @Test
    fun updateActionButtonsRunsItsUpdateOnAPhone() {
        var updated = false
        // On a phone the update lambda runs at once, within the call.
        host().step!!.view!!.updateActionButtons { updated = true }
        assertTrue(updated)
    }

    @Test
    fun restoreSignsInWithAKnownPurchaseElseLeadsToSignUp() {
        val known = store.holdPurchase("tv.vhx.subscription.yearly")
        val body = """{"email":"ada@example.com","billing":{"type":"google","purchase_token":"$known"},
            "product":"https://api.media-platform.example/products/1"}"""
        // Registering a customer with the held token lets the restore below match that purchase to
        // an existing account.
        OkHttpClient().newCall(Request.Builder().url(server.url + "customers")
            .post(body.toRequestBody("application/json".toMediaType())).build()).execute().close()
        var host = host()
        host.click(R.id.start_restore_button)
        idleMainUntil { host.step is SubscriptionStep.Success }
        assertEquals("ada@example.com", preferences.userEmail)

        preferences.signOut()
        // A newly installed store replaces the previous one, and its purchase is unknown to the
        // server.
        val unknown = installPlayStore().holdPurchase("tv.vhx.subscription.monthly")
        host = host()
        host.click(R.id.start_restore_button)
        idleMainUntil { host.step is SubscriptionStep.SignUp }
        assertFalse(preferences.isLoggedIn)
        // An unmatched restore keeps the token as pending data for the sign-up that follows.
        assertEquals(unknown, preferences.pendingSubscriptionPurchaseData.purchaseToken)
    }

    @Test
    fun magicLinkSignsInOnceTheLinkIsUsed() {
        val host = host()
        toPasswordStep(host, "ada@example.com")
        host.click(R.id.sign_in_password_magic_link_button)
        // Requesting a link moves to Activation without signing in.
        idleMainUntil { host.step is SubscriptionStep.Activation }
        assertFalse(preferences.isLoggedIn)
        // Once the server marks the link as used, the Activation step moves on to Success.
        server.useMagicLink("ada@example.com")
        idleMainUntil { host.step is SubscriptionStep.Success }
        assertEquals("1", preferences.userId)
    }

    @Test
    fun aMagicLinkAnswerWithoutAnAuthenticationFailsTheSignIn() {
        val host = host()
        toPasswordStep(host, "ada@example.com")
        // The sign-in is answered 405 with an empty body, then with a page that is no JSON.
        MockWebServer().use { other ->
            preferences.baseUrl = other.url("/").toString()
            RestClient.reset()
            // Each pass queues one 405 answer, first with an empty body and then with a non-JSON
            // one; both surface as the no-connection dialog, which is dismissed before the next
            // pass.
            for (body in listOf("", "Method Not Allowed")) {
                other.enqueue(MockResponse().setResponseCode(405).setBody(body))
                host.click(R.id.sign_in_password_magic_link_button)
                idleMainUntil { latestDialog()?.isShowing == true && latestDialog()?.findViewById<TextView>(android.R.id.message)?.text == host.getString(R.string.general_no_connection_error) }
                latestDialog()!!.dismiss()
            }
        }
        // After both failures the step stays at the password entry.
        assertTrue(host.step is SubscriptionStep.SignInPassword)
        assertFalse(preferences.isLoggedIn)
    }

    @Test
    fun anAmazonInstallSignsUpAndBuysThroughTheAmazonAppstore() {
        val application = RuntimeEnvironment.getApplication()
        // Naming the Amazon Appstore as installer makes HomeActivity choose
        // AmazonSubscriptionHandler, as the next check confirms.
        application.packageManager.setInstallerPackageName(application.packageName, "com.amazon.venezia")
        val host = host()
        assertTrue(host.activity.subscriptionHandler is AmazonSubscriptionHandler)
        // No Amazon Appstore here: the test gives the IAP SDK's listener the Appstore's answers.
        val appstore = AmazonSubscriptionHandler.amazonPurchasingListener
        val user = UserDataBuilder().setUserId("amzn-eve").setMarketplace("US").build()
        // Builds a successful, complete purchase-updates response carrying the given receipts for
        // the same user.
        fun purchases(vararg receipts: Receipt) = appstore.onPurchaseUpdatesResponse(PurchaseUpdatesResponseBuilder().setRequestId(RequestId())
            .setUserData(user).setReceipts(receipts.toList()).setRequestStatus(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL).setHasMore(false).build())
        // An empty first answer means the user holds no earlier purchases.
        purchases()

        // Amazon installs sign up without a choice of plan and buy the brand's parent subscription.
        host.click(R.id.start_sign_up_button)
        assertTrue(host.step is SubscriptionStep.SignUp)
        fillAccountForm(host, "Eve Moss", "eve@example.com")
        // Waits until the flow observes the purchase result, so the response below arrives while
        // the flow is waiting for it.
        idleMainUntil { SubscriptionHandler.purchaseResultLiveData.hasObservers() }
        // The receipt's SKU is the brand's parent subscription, the one Amazon installs buy.
        val receipt = ReceiptBuilder().setReceiptId("amzn-receipt-1").setSku(Branded.amazonParentSubscriptionId)
            .setProductType(ProductType.SUBSCRIPTION).setPurchaseDate(Date()).build()
        appstore.onPurchaseResponse(PurchaseResponseBuilder().setRequestId(RequestId()).setUserData(user).setReceipt(receipt)
            .setRequestStatus(PurchaseResponse.RequestStatus.SUCCESSFUL).build())
        // The flow clears purchasesLiveData and observes it again to ask for updates; only then is
        // the answer holding the new receipt delivered.
        idleMainUntil { SubscriptionHandler.purchasesLiveData.value == null && SubscriptionHandler.purchasesLiveData.hasObservers() }
        purchases(receipt)
        idleMainUntil { host.step is SubscriptionStep.Success }
        assertTrue(customerStatus("eve@example.com")!!.contains("\"status\":\"active\""))
    }

    @Test
    fun anExpiredSubscriptionOpensTheRenewGateOrTheExpiredMessage() {
        val host = host()
        signInWithPassword(host, "ben@example.com", "harbour2")
        idleMainUntil { host.step is SubscriptionStep.Plans }
        // A signed-in user whose subscription has lapsed is sent to Plans, shown as the renewal
        // gate.
        assertEquals(Screen.RENEWAL_GATE, host.step!!.view!!.screen)

        preferences.signOut()
        // In sign-in-only mode the same user gets the expiry message instead, and stays on the
        // password step.
        preferences.forceIsSignInOnly(true)
        val signInOnly = host()
        signInWithPassword(signInOnly, "ben@example.com", "harbour2")
        val expired = host.getString(R.string.general_renew_message_text_sign_in_only)
        idleMainUntil { latestDialog()?.findViewById<TextView>(android.R.id.message)?.text == expired }
        assertTrue(signInOnly.step is SubscriptionStep.SignInPassword)
    }

    @Test
    fun theStepReachedIsKeptAndTheFlowResumesThere() {
        val host = host()
        toPasswordStep(host, "ada@example.com")

        // A second call starts a new HomeActivity, which restores the stored step together with
        // its email.
        val resumed = host()
        val step = resumed.step as SubscriptionStep.SignInPassword
        assertEquals("ada@example.com", step.email)
        // Going back from the restored step rebuilds the chain, landing on SignIn with Start
        // before it.
        step.onBackPressed()
        assertTrue(resumed.step is SubscriptionStep.SignIn)
        assertTrue(resumed.step!!.previousStep is SubscriptionStep.Start)
    }
}
