/*
 * Checks model rules under Robolectric: subscription checks on a Customer parsed from JSON, the
 * lock rule for videos and collections, collection count texts, live status, password validity and
 * which result an authentication response parses into. Customers are parsed through the app's own
 * Gson setup, and their expiry timestamps are relative to the current time, so the expired and
 * unexpired cases hold whenever the test runs. The lock test writes the customer and the token
 * into the shared VHXApplication.preferences one after another, so each assertion depends on the
 * writes made before it.
 */
package tv.vhx.api.models

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.models.authentication.AuthenticationResponse
import tv.vhx.api.models.authentication.OAuthToken
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.CollectionType
import tv.vhx.api.models.collection.formattedCount
import tv.vhx.api.models.collection.formattedSeasonsText
import tv.vhx.api.models.item.isLocked
import tv.vhx.api.models.subscription.Password
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.isLiveOrPending
import tv.vhx.util.Branded
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class ModelRulesTest {

    /**
     * Uses the same base builder as RestClient, so field names and dates are read as the app reads
     * them from the server.
     */
    private val gson = RestClient.getBaseGsonBuilder().create()

    /**
     * Formats now plus ms as a UTC timestamp with a literal Z; a negative ms gives a past time, so
     * -86_400_000 is one day ago.
     */
    private fun iso(ms: Long) = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(System.currentTimeMillis() + ms))

    /** The customer as the server's GET /me gives it. */
    private fun customer(productId: Long, status: String, expiresInMs: Long) = gson.fromJson(
        """{"id":1,"name":"Ada","email":"ada@example.com","subscriptions":[
           {"product_id":$productId,"status":"$status","expires_at":"${iso(expiresInMs)}"}]}""", Customer::class.java)

    @Test
    fun subscriptionCountsOnlyWhileActiveUnexpiredAndForTheProduct() {
        // One day in milliseconds keeps the expiry far from now, so the time the test takes to run
        // can't move a case across it.
        val day = 86_400_000L
        assertTrue(customer(7, "active", day).hasSubscriptionFor(7))
        assertFalse(customer(7, "active", day).hasSubscriptionFor(8))
        // The product and status both match here, so only the expiry, one day in the past, rejects
        // it.
        assertFalse(customer(7, "active", -day).hasSubscriptionFor(7))
        assertFalse(customer(7, "expired", day).hasSubscriptionFor(7))
        // With no subscriptions key at all the check must still answer false rather than fail.
        assertFalse(gson.fromJson("""{"id":2}""", Customer::class.java).hasSubscriptionFor(7))
    }

    @Test
    fun paidVideosAreLockedUntilASubscriberSignsIn() {
        val preferences = VHXApplication.preferences
        val paid = Video()
        assertFalse(Video().apply { isFree = true }.isLocked)
        // A default Collection is not locked, while a default Video, which is not free, is.
        assertFalse(Collection().isLocked)
        assertTrue(paid.isLocked)

        // Branded.id is the product id, so this subscription matches the app's own product.
        preferences.customer = customer(Branded.id, "active", 60_000)
        assertTrue("a stored customer alone doesn't unlock", paid.isLocked)
        // The paid video unlocks only once a private OAuth token is stored alongside a customer
        // with an active subscription.
        preferences.privateOAuthToken = OAuthToken("token")
        assertFalse(paid.isLocked)

        // The token stays stored, but an expired subscription locks the video again.
        preferences.customer = customer(Branded.id, "expired", 60_000)
        assertTrue(paid.isLocked)
    }

    @Test
    fun collectionCountTexts() {
        val series = Collection().apply { type = CollectionType.SERIES; seasonsCount = 1; videosCount = 8 }
        // With one season the text is the singular noun alone, and the count puts the number
        // before it.
        assertEquals("season", series.formattedSeasonsText)
        assertEquals("1 season", series.formattedCount)
        // A series counts its seasons, not its eight videos.
        series.seasonsCount = 3
        assertEquals("3 seasons", series.formattedCount)

        val category = Collection().apply { type = CollectionType.CATEGORY; videosCount = 1 }
        assertEquals("1 video", category.formattedCount)
        category.videosCount = 0
        // A category with zero videos gives an empty text, not "0 videos".
        assertEquals("", category.formattedCount)
    }

    @Test
    fun aLiveStreamIsLiveOrPendingUntilItEnds() {
        fun liveOrPending(status: String?) = Video().apply { isLiveStream = true; liveStatus = status }.isLiveOrPending()
        assertTrue(liveOrPending("started"))
        assertTrue(liveOrPending("pending"))
        assertFalse(liveOrPending("ended"))
        // A default Video is not a live stream, so it is never live or pending.
        assertFalse(Video().isLiveOrPending())
    }

    @Test
    fun passwordNeedsSixNonBlankCharacters() {
        assertTrue(Password.isValidPassword("harbour1"))
        assertFalse(Password.isValidPassword("harb1"))
        // Eight spaces pass the length rule but not the non-blank rule.
        assertFalse(Password.isValidPassword("        "))
        assertFalse(Password.isValidPassword(null))
    }

    @Test
    fun authenticationGivesATokenOrAMagicLinkToPoll() {
        // The user JSON is spliced into each response; its numeric id is read back as the string
        // "5".
        val user = """"user":{"id":5,"name":"Ada","email":"ada@example.com"}"""
        // A token object parses to Result.Authenticated.
        val signedIn = gson.fromJson("""{$user,"token":{"access_token":"a"}}""", AuthenticationResponse::class.java)
        assertEquals("a", (signedIn.result as AuthenticationResponse.Result.Authenticated).oAuthToken.accessToken)
        assertEquals("5", signedIn.user.id)

        // A status_url without a token parses to Result.MagicLink, which carries the URL to poll.
        val magicLink = gson.fromJson("""{$user,"status_url":"/status/9"}""", AuthenticationResponse::class.java)
        assertEquals("/status/9", (magicLink.result as AuthenticationResponse.Result.MagicLink).statusUrl)
        // With neither a token nor a status_url, result is null.
        assertEquals(null, gson.fromJson("{$user}", AuthenticationResponse::class.java).result)
    }
}
