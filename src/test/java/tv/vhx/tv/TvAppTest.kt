/*
 * Runs the TV home activity in Robolectric's television configuration against a local API server.
 * It covers sign-in and sign-up, the home rows, and playback with subtitles and up next. It also
 * covers the permission gate, the settings screens, the error screen and sign-out. Helpers sign in
 * and store the customer, launch the activity through a controller kept for later lifecycle steps,
 * and find the fragment in the home container or the single TvHomeFragment. waitFor is the common
 * wait: it polls a condition while moving the main looper's clock along with real time, so network
 * replies and player threads can finish. Clicks on home items are sent straight to the fragment's
 * item click listener instead of going through views.
 */
package tv.vhx.tv

import android.app.Activity
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.children
import androidx.leanback.widget.Action
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ListRow
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import stubs.api.ApiServer
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.models.subscription.SubscriptionUser
import tv.vhx.api.models.video.Video
import tv.vhx.api.subscription.SubscriptionManager
import tv.vhx.inapp.PurchaseData
import tv.vhx.signIn
import tv.vhx.startApiServer
import tv.vhx.tv.home.TvFullScreenDialog
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.tv.home.TvHomeFragment
import tv.vhx.tv.home.settings.Preference
import tv.vhx.tv.home.settings.TvQaSettingsFragment
import tv.vhx.tv.home.settings.preferences.TvSettingsPreferenceFragment
import tv.vhx.tv.player.TvPlaybackControlGlue
import tv.vhx.tv.player.TvPlaybackFragment
import tv.vhx.tv.player.TvSubtitlePickerFragment
import tv.vhx.tv.subscription.TvSubscriptionFragment
import tv.vhx.tv.utils.TypedArrayAdapter
import tv.vhx.ui.subscription.stepviews.signin.TvSignInOptionsStepView
import tv.vhx.ui.subscription.stepviews.signin.TvSignInStepView
import tv.vhx.ui.subscription.stepviews.signup.TvSignUpStepView
import tv.vhx.util.Device

/** The TV app (TvHomeActivity) on a television, against the API server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "television")
class TvAppTest {

    /**
     * JUnit builds a new instance for each test, so each test gets its own server.
     */
    private val server: ApiServer = startApiServer()
    /**
     * A getter, so every read goes to the application's current preferences.
     */
    private val preferences get() = VHXApplication.preferences

    @After
    fun tearDown() = server.shutdown()

    /**
     * Signs in, then stores the fetched customer record in the preferences; the permission test
     * later reads the subscriptions through it.
     */
    private fun signInAs(email: String, password: String) {
        signIn(email, password)
        preferences.customer = RestClient.apiServices.me().blockingGet()
    }

    private lateinit var controller: ActivityController<TvHomeActivity>

    private fun launch(): TvHomeActivity {
        // Fails at once unless the television qualifier made Device report a TV.
        assertEquals(Device.Type.TV, Device.type)
        // setup takes the activity through create, start, resume and visible; the controller is
        // kept for later lifecycle calls.
        controller = Robolectric.buildActivity(TvHomeActivity::class.java).setup()
        return controller.get()
    }

    /** Runs the main looper, its clock going with real time (the player's threads see time pass), until [done] gives a value. */
    private fun <T : Any> waitFor(what: String, done: () -> T?): T {
        // Sets a sixty-second deadline, after which the wait fails with the name of what it was
        // waiting for.
        val end = System.currentTimeMillis() + 60_000
        while (true) {
            // A false Boolean counts as not done, so the same helper serves both conditions and
            // lookups. For example, false keeps polling, true returns true, and a found view
            // returns that view.
            done()?.takeUnless { it == false }?.let { return it }
            if (System.currentTimeMillis() > end) throw AssertionError("Timed out waiting for $what")
            // Sleeps 20 ms, then moves the paused main looper's clock by the same 20 ms, so looper
            // time keeps pace with real time.
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    /**
     * The fragment currently in the home container, which is the screen on top.
     */
    private val TvHomeActivity.top get() = supportFragmentManager.findFragmentById(R.id.tv_home_container)

    /**
     * single fails unless exactly one TvHomeFragment is attached.
     */
    private val TvHomeActivity.home get() = supportFragmentManager.fragments.filterIsInstance<TvHomeFragment>().single()

    /**
     * Calls the listener directly, passing null for the view holders and the row.
     */
    private fun TvHomeFragment.click(item: Any) = onItemViewClickedListener.onItemClicked(null, item, null, null)

    /**
     * Every adapter entry is cast to ListRow; the tests expect the settings row to be the last
     * one.
     */
    private fun rows(home: TvHomeFragment) = (0 until home.adapter.size()).map { home.adapter.get(it) as ListRow }

    /** A subscriber's home, once its rows are there. */
    private fun subscriberHome(): TvHomeActivity {
        signInAs("ada@example.com", "harbour1")
        val activity = launch()
        waitFor("the rows") { activity.home.adapter.size() > 1 }
        return activity
    }

    /** A subscriber's player, playing Season 1's first video (101): the player and its glue. */
    private fun playingPilot(): Pair<TvPlaybackFragment, TvPlaybackControlGlue> {
        val activity = subscriberHome()
        // Clicks the first card of Season 1, which is video 101 in these tests.
        activity.home.click(rows(activity.home).first { it.headerItem.name == "Season 1" }.adapter.get(0))
        val playback = waitFor("the player") { activity.top as? TvPlaybackFragment }
        // The glue counts only once its playback info names video 101, not as soon as the glue
        // exists.
        return playback to waitFor("playback") { playback.playbackControlsGlue?.takeIf { it.playbackInfo?.videoId == 101L } }
    }

    /** A browsing user's home with [setting] of its settings row opened: the activity and the screen it opened. */
    private inline fun <reified T : Any> openSetting(setting: TvHomeFragment.Setting): Pair<TvHomeActivity, T> {
        preferences.isBrowsingEnabled = true
        val activity = launch()
        activity.home.click(setting)
        // Because T is reified, the wait can cast the top fragment to the screen type asked for.
        return activity to waitFor("$setting") { activity.top as? T }
    }

    /**
     * A depth-first search that checks the view itself first and returns the first match.
     */
    private fun View.find(predicate: (View) -> Boolean): View? =
        if (predicate(this)) this else (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.find(predicate) }

    private fun View.withText(text: String) = find { it is TextView && it.text == text }

    /** The input of the TV subscription step's action row [id]. */
    private fun View.input(id: Int) = findViewById<View>(id).findViewById<EditText>(R.id.input)

    @Test
    fun aSignedOutUserGetsTheTvSignInFlow() {
        // launch runs on every poll, so the activity is built again until its top fragment is the
        // subscription flow.
        val flow = waitFor("the subscription flow") { launch().top as? TvSubscriptionFragment }
        val signIn = waitFor("the start step") { flow.view?.findViewById<View>(R.id.start_sign_in_button) }
        signIn.performClick()
        waitFor("the sign-in options: activation code or email and password") {
            // The options step has been added once a TvSignInOptionsStepView is a child of the
            // flow's container.
            flow.requireView().findViewById<ViewGroup>(R.id.container).children.any { it is TvSignInOptionsStepView }
        }

        // Email and password, once the code is shown: the keyboard's Next on a long enough email moves on to the password.
        shownCode(flow.requireView().find { it is TvSignInOptionsStepView }!!)
        // Switches from the activation code to the email and password step.
        flow.requireView().findViewById<View>(R.id.password_button).performClick()
        val form = waitFor("the email and password step") { flow.view?.find { it is TvSignInStepView } }
        // The email field takes focus first when the step opens.
        waitFor("the email focused") { form.input(R.id.signin_email).hasFocus() }
        form.input(R.id.signin_email).setText("ada@example.com")
        // Next on the email field moves the focus to the password field.
        form.input(R.id.signin_email).onEditorAction(EditorInfo.IME_ACTION_NEXT)
        assertTrue(form.input(R.id.signin_password).hasFocus())
        // Back to the options, then to the start, which ends the code's polling.
        flow.onBackPressed()
        // The second back returns to the start step.
        flow.onBackPressed()
    }

    @Test
    fun aRecognizedEmailsTryAgainReturnsToTheSignUpForm() {
        preferences.pendingSubscriptionPurchaseData = PurchaseData(productId = "tv.vhx.subscription.monthly", amazonUserId = null, amazonMarketPlace = null)
        val flow = waitFor("the subscription flow") { launch().top as? TvSubscriptionFragment }
        waitFor("the start step") { flow.view?.findViewById<View>(R.id.start_sign_up_button) }.performClick()
        val form = waitFor("the sign-up form") { flow.view?.find { it is TvSignUpStepView } }
        form.input(R.id.new_account_email_field).setText("ada@example.com")
        form.input(R.id.new_account_password_field).setText("harbour1")
        // The wait returns the Continue button only once it is enabled, and then clicks it.
        waitFor("Continue enabled") { form.findViewById<View>(R.id.new_account_continue_button).takeIf { it.isEnabled } }.performClick()
        val email = form.findViewById<View>(R.id.new_account_email_field)
        // The email is recognized once its row shows the log-in button label.
        waitFor("the email recognized") { email.withText(VHXApplication.getString(R.string.subscription_sign_up_dialog_email_already_subscribed_log_in_tv_button)) }

        // Try again: the form again, whose email row is no log-in button.
        form.findViewById<View>(R.id.new_account_password_field).performClick()
        // The form is back once Continue is visible again.
        waitFor("the form again") { form.findViewById<View>(R.id.new_account_continue_button).visibility == View.VISIBLE }
        // The email row's action title is hidden again.
        assertEquals(View.GONE, email.findViewById<View>(R.id.tv_ias_action_title).visibility)
        email.performClick()
        // Gives the looper a second in which any navigation the click might post would run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The click on the email row did not open the sign-in form.
        assertTrue(flow.view?.find { it is TvSignInStepView } == null)
    }

    /** The code the sign-in options show (spaced out), once the server gave one other than [old]. */
    private fun shownCode(options: View, old: String? = null) = waitFor("an activation code") {
        // Reads the first line of six characters separated by spaces and strips the spaces. For
        // example, "A 1 B 2 C 3" yields "A1B2C3". A code equal to old counts as not renewed yet.
        options.findViewById<TextView>(R.id.subscription_step_description).text.lines()
            .firstOrNull { it.matches(Regex("([A-Z0-9] ){5}[A-Z0-9]")) }?.replace(" ", "")?.takeIf { it != old }
    }

    @Test
    fun aTvActivationCodeSignsInToAHomeWithSignOutAndARefusedCodeShowsTheErrorDialogWhoseOkAsksForANewCode() {
        val activity = launch()
        val flow = waitFor("the subscription flow") { activity.top as? TvSubscriptionFragment }
        waitFor("the start step") { flow.view?.findViewById<View>(R.id.start_sign_in_button) }.performClick()
        val options = waitFor("the sign-in options") { flow.view?.find { it is TvSignInOptionsStepView } }
        val refused = shownCode(options)
        // Expiring the shown code on the server makes the flow's polling get a refusal, which
        // opens the error dialog.
        server.expireActivationCode(refused)
        val dialog = waitFor("the error dialog") { activity.supportFragmentManager.fragments.filterIsInstance<TvFullScreenDialog>().firstOrNull()?.view }
        // The dialog's cancelButton is the one this test treats as OK, after which a new code is
        // shown.
        dialog.findViewById<Button>(R.id.cancelButton).performClick()

        // activate reports whether the server accepted the new code for the account.
        assertTrue(server.activate(shownCode(options, refused), "ada@example.com"))
        waitFor("the signed-in user") { preferences.isLoggedIn && preferences.userEmail == "ada@example.com" }

        // The flow ends; the home is the signed-in user's, its settings row with Sign out.
        waitFor("the success step") { flow.view?.findViewById<View>(R.id.start_watching) }.performClick()
        // The settings row is the last row, and it must contain SIGN_OUT.
        waitFor("Sign out in the settings row") { (rows(activity.home).last().adapter as ArrayObjectAdapter).indexOf(TvHomeFragment.Setting.SIGN_OUT) >= 0 }
        assertTrue(activity.top is TvHomeFragment)
    }

    @Test
    fun aSubscriberGetsTheRowsOfTheHome() {
        val activity = subscriberHome()
        val titles = rows(activity.home).map { it.headerItem.name }
        assertTrue(titles.containsAll(listOf("Season 1", "Season 2", "Documentaries")))
        // The settings row comes after all the content rows.
        assertEquals("Settings", titles.last())
        val season1 = rows(activity.home).first { it.headerItem.name == "Season 1" }.adapter as TypedArrayAdapter<*>
        assertEquals(listOf("Pilot", "Second Light"), season1.items.map { (it as Video).title })
        // A subscriber goes straight to the home, with no subscription flow attached.
        assertFalse(activity.supportFragmentManager.fragments.any { it is TvSubscriptionFragment })
    }

    @Test
    fun aVideoPlaysWithItsUpNextRowSubtitlesAndTheNextVideoAtItsEnd() {
        val (playback, glue) = playingPilot()
        val activity = playback.requireActivity()
        val player = glue.playerAdapter.player
        assertTrue(player.exoPlayer.playWhenReady)
        glue.pause()
        // After the pause, the playback adapter grows to two rows; the second row holds up next.
        waitFor("the up-next row") { (playback.adapter as ArrayObjectAdapter).size() == 2 }
        assertEquals(listOf("Second Light"), playback.upNextAdapter.items.map { it.title })

        // The subtitle picker: the choice is shown and kept for the video.
        waitFor("the text tracks") { glue.textTracks?.isNotEmpty() }
        // The first secondary action opens the subtitle picker.
        glue.onActionClicked(glue.controlsRow.secondaryActionsAdapter.get(0) as Action)
        val picker = waitFor("the subtitle picker") { activity.supportFragmentManager.fragments.filterIsInstance<TvSubtitlePickerFragment>().firstOrNull() }
        assertEquals(listOf("Off", "English", "French"), picker.actions.map { it.title })
        // No text track is selected until a choice is made, which matches Off.
        assertEquals(null, player.selectedTextTrackId)
        val english = glue.textTracks!!.first { it.name == "English" }.id
        picker.onGuidedActionClicked(picker.actions.first { it.title == "English" })
        assertEquals(english, player.selectedTextTrackId)
        // The choice is stored for each video, so reading it back for 101 gives the English
        // track's id.
        assertEquals(english, preferences.getTextTrackId(101, glue.playbackInfo!!.subtitles, null))

        // Rewind and fast-forward, as the remote's media keys and as buttons, move the position.
        player.seekTo(1500)
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_REWIND))
        // Rewinding from 1500 reaches 0, so the step is at least that long or stops at the start.
        assertEquals(0L, player.currentTimecode)
        glue.onActionClicked(glue.controlsRow.getActionForKeyCode(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD))
        // Fast-forward stops at the duration.
        assertEquals(player.duration, player.currentTimecode)

        // Played to its end, with continuous playback on, the next video plays.
        glue.play()
        // With continuous playback on, the end of 101 loads 102.
        waitFor("the next video") { glue.playbackInfo?.videoId == 102L }
        // The pair on top of the history back stack holds the video that was played before, 101.
        assertEquals(101L, playback.videoHistoryBackStack.peek().first)
    }

    @Test
    fun anUpNextVideoPlaysAfterTheAppWasLeftAndReturnedTo() {
        val (playback, glue) = playingPilot()
        waitFor("the up-next row") { (playback.adapter as ArrayObjectAdapter).size() == 2 }

        // A full lifecycle round trip happens before the up-next video is loaded.
        controller.pause().stop().restart().resume()
        // As a click on the up-next card does.
        playback.upNextAdapter.items.first().let { playback.loadVideo(it.id, it.upNextCollection?.id) }
        waitFor("the up-next video") { glue.playbackInfo?.videoId == 102L }
    }

    @Test
    fun aUserWithoutPermissionGetsTheGateWhoseOkResultRechecksPermission() {
        signInAs("ben@example.com", "harbour2")
        preferences.isBrowsingEnabled = true
        val activity = launch()
        // Opens video 101 of collection 11 directly, without the home's item click.
        activity.navigateToFragment(TvPlaybackFragment(101, 11))
        val gate = waitFor("the gate") { activity.top as? TvSubscriptionFragment }
        // The gate holds the playback fragment as its target, and its result goes back there.
        val playback = gate.targetFragment as TvPlaybackFragment
        // While the gate is shown, no playback info is loaded.
        assertEquals(null, playback.playbackControlsGlue?.playbackInfo)

        // The user subscribed (here: a subscriber signs in); the gate answers OK.
        signIn("ada@example.com", "harbour1")
        // Delivers the result to the target with the gate's request code, as the gate's own OK
        // would.
        gate.targetFragment!!.onActivityResult(gate.targetRequestCode, Activity.RESULT_OK, null)
        waitFor("playback after the permission check") { playback.playbackControlsGlue?.playbackInfo?.videoId == 101L }
        // The stored customer now has a subscription for the branded product, so the check fetched
        // the customer again.
        assertTrue(preferences.customer!!.hasSubscriptionFor(tv.vhx.util.Branded.id))
    }

    @Test
    fun continuousPlaybackAndLoopTogglesChangeThePreferences() {
        val settings = openSetting<TvSettingsPreferenceFragment>(TvHomeFragment.Setting.PLAYBACK).second
        // These are the defaults before the toggles.
        assertTrue(preferences.continuousPlayback)
        assertFalse(preferences.loopVideos)
        for (name in listOf("Play the next video", "Loop videos")) {
            val card = waitFor(name) { settings.view?.withText(name) }
            // Walks up from the label to the nearest ancestor that has a click listener and clicks
            // it.
            generateSequence(card) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        }
        assertFalse(preferences.continuousPlayback)
        assertTrue(preferences.loopVideos)
        // Both cards show their new states, one On and one Off.
        waitFor("the cards' new states") { settings.view?.withText("On") != null && settings.view?.withText("Off") != null }
    }

    @Test
    fun theQaSubscriptionFailChoiceIsWhatTheSubscriptionFlowReports() {
        val (activity, qa) = openSetting<TvQaSettingsFragment>(TvHomeFragment.Setting.QA)
        // Clicking the fail-subscription preference in the first row opens its choices.
        qa.onItemClicked(null, Preference.failSubscription, null, qa.adapter.get(0) as ListRow)
        val choices = waitFor("the failure choices") { activity.top as? TvSettingsPreferenceFragment }
        // The option at index 3 is the one the next assertion reads back as payment_required.
        choices.onItemClicked(null, Preference.failSubscription.options[3], null, null)
        assertEquals("payment_required", preferences.failSubscription)
        // Making a choice returns to the QA settings screen.
        waitFor("back on the QA settings") { activity.top === qa }

        var result: SubscriptionManager.Result<SubscriptionManager.PurchaseResult>? = null
        // result is read right after purchase, so the callback must already have run.
        SubscriptionManager(activity, activity.subscriptionHandler!!)
            .purchase(SubscriptionUser(email = "new@example.com"), PurchaseData(productId = "monthly", amazonUserId = null, amazonMarketPlace = null)) { result = it }
        // The QA choice makes the purchase complete with PAYMENT_REQUIRED.
        val completed = result as SubscriptionManager.Result.Completed
        assertEquals(SubscriptionManager.PurchaseResult.PAYMENT_REQUIRED, completed.value)
    }

    @Test
    fun theErrorScreensRetryLoadsTheHomeAgain() {
        preferences.isBrowsingEnabled = true
        // A server that is started and at once shut down leaves a URL where nothing listens, so
        // the home's requests fail.
        preferences.baseUrl = ApiServer().start().also { it.shutdown() }.url
        // Reset after every base URL change so that requests use the URL just set.
        RestClient.reset()
        val activity = launch()
        val error = waitFor("the error screen") { activity.supportFragmentManager.fragments.filterIsInstance<TvErrorFragment>().firstOrNull() }

        // Points the client back at the running server before retrying.
        preferences.baseUrl = server.url
        RestClient.reset()
        error.requireView().findViewById<Button>(R.id.retryButton).performClick()
        waitFor("the rows") { activity.home.adapter.size() > 1 }
        // After the retry, the error screen is gone.
        assertFalse(activity.supportFragmentManager.fragments.any { it is TvErrorFragment })
    }

    @Test
    fun theSignOutDialogSignsOutOnConfirmAndDoesNothingOnCancel() {
        val activity = subscriberHome()
        // Each call clicks Sign out again and returns the requested button of the new dialog.
        fun dialogButton(id: Int): Button {
            activity.home.click(TvHomeFragment.Setting.SIGN_OUT)
            val dialog = waitFor("the sign-out dialog") { activity.supportFragmentManager.fragments.filterIsInstance<TvFullScreenDialog>().firstOrNull()?.view }
            return dialog.findViewById(id)
        }
        dialogButton(R.id.cancelButton).performClick()
        waitFor("the dialog gone") { activity.supportFragmentManager.fragments.none { it is TvFullScreenDialog } }
        // Cancel leaves the user signed in and the activity running.
        assertTrue(preferences.isLoggedIn)
        assertFalse(activity.isFinishing)

        dialogButton(R.id.confirmButton).performClick()
        // Confirm signs out at once and finishes the activity.
        assertFalse(preferences.isLoggedIn)
        assertTrue(activity.isFinishing)
    }
}
