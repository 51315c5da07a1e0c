package tv.vhx.video

import android.os.Looper
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper (its clock going on with real time, so the player's threads see time pass)
 * until [done], failing after [seconds] of real time.
 */
fun waitUntil(seconds: Long = 20, what: String = "the condition", done: () -> Boolean) {
    // The deadline is in wall-clock milliseconds; done() is tried before each check, so a
    // condition met at the deadline still passes.
    val end = System.currentTimeMillis() + seconds * 1000
    while (!done()) {
        if (System.currentTimeMillis() > end) fail("Timed out waiting for $what")
        // Sleeping 50 ms of real time and then idling the looper for the same 50 ms keeps the
        // looper clock in step with real time.
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }
}


/** Signs [email] in on the stand-in and keeps their customer record, as the app does after sign-in. */
fun signInCustomer(email: String, password: String) {
    tv.vhx.signIn(email, password)
    // Blocks this thread until /me answers.
    tv.vhx.VHXApplication.preferences.customer = tv.vhx.api.RestClient.apiServices.me().blockingGet()
}
