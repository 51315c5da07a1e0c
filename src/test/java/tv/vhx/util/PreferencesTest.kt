/*
 * Checks that Preferences persists across instances: values written through
 * VHXApplication.preferences are read back by a fresh Preferences(context). signOut must clear the
 * session values while keeping the base URL and remembering the last email as previousEmail.
 */
package tv.vhx.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tv.vhx.VHXApplication
import tv.vhx.api.models.authentication.OAuthToken

@RunWith(RobolectricTestRunner::class)
class PreferencesTest {

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun aNewInstanceKeepsWhatWasWritten() {
        val preferences = VHXApplication.preferences
        // Before any write the user is signed out and the base URL is the default one.
        assertFalse(preferences.isLoggedIn)
        assertEquals("https://api.vhx.tv", preferences.baseUrl)

        preferences.privateOAuthToken = OAuthToken("access", "refresh", OAuthToken.User(7, "Ann", "ann@example.com"))
        preferences.userId = "7"
        preferences.userEmail = "ann@example.com"
        preferences.baseUrl = "http://127.0.0.1:8080"

        // A fresh instance built on the same context reads what the application's instance wrote.
        val reopened = Preferences(context)
        assertTrue(reopened.isLoggedIn())
        assertEquals("access", reopened.privateOAuthToken.accessToken)
        assertEquals("ann@example.com", reopened.privateOAuthToken.user?.email)
        // userIdOrNone returns the stored id here and "none" after sign-out.
        assertEquals("7", reopened.userIdOrNone)
        assertEquals("http://127.0.0.1:8080", reopened.baseUrl)
    }

    @Test
    fun signOutForgetsTheSessionButNotTheSettings() {
        val preferences = VHXApplication.preferences
        preferences.privateOAuthToken = OAuthToken("access")
        preferences.userEmail = "ann@example.com"
        preferences.baseUrl = "http://127.0.0.1:8080"

        // signOut clears the token and email but not the base URL.
        preferences.signOut()

        val reopened = Preferences(context)
        assertFalse(reopened.isLoggedIn)
        assertNull(reopened.userEmail)
        assertEquals("none", reopened.userIdOrNone)
        // The email cleared by sign-out is kept as previousEmail.
        assertEquals("ann@example.com", reopened.previousEmail)
        assertEquals("http://127.0.0.1:8080", reopened.baseUrl)
    }
}
