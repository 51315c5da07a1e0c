/*
 * Tests RestClient's token handling against the server from startApiServer. A refused refresh
 * token is published on invalidRefreshTokenLiveData. An expired access token is swapped for a new
 * one before the request succeeds, with no visible failure to the caller.
 */
package tv.vhx.api

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import tv.vhx.VHXApplication
import tv.vhx.api.models.authentication.OAuthToken
import tv.vhx.idleMainUntil
import tv.vhx.signIn
import tv.vhx.startApiServer

@RunWith(RobolectricTestRunner::class)
class RestClientTest {

    private val server = startApiServer()
    private val preferences = VHXApplication.preferences

    @After
    fun stop() = server.shutdown()

    @Test
    fun aRefusedRefreshTokenReachesTheLiveData() {
        // The flag is reset first, so the wait below can only pass on a change made during this
        // test.
        RestClient.invalidRefreshTokenLiveData.value = false
        preferences.privateOAuthToken = OAuthToken("revoked", "revoked-too")

        // Success maps to false and a 401 to true, so a result of true means the server refused
        // the call with a 401.
        val error = RestClient.apiServices.me().map { false }.onErrorReturn { (it as HttpException).code() == 401 }.blockingGet()
        assertTrue(error)
        // The flag is set through the main looper, so the looper is run until it turns true.
        idleMainUntil { RestClient.invalidRefreshTokenLiveData.value == true }
    }

    @Test
    fun anExpiredAccessTokenIsRefreshed() {
        signIn("ada@example.com", "harbour1")
        // The valid refresh token is kept and only the access token is replaced, so me() can
        // succeed only after a refresh.
        val refreshToken = preferences.privateOAuthToken!!.refreshToken
        preferences.privateOAuthToken = OAuthToken("expired", refreshToken)

        assertEquals("Ada Lane", RestClient.apiServices.me().blockingGet().name)
        // The refreshed access token has been stored back into preferences.
        assertNotEquals("expired", preferences.privateOAuthToken!!.accessToken)
    }
}
