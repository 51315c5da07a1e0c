/*
 * Tests the branded API client's my-list manager against a local API server that is started for
 * each test and shut down after it. Each test signs in and refreshes the permission through
 * PermissionManager's callback. It then calls the manager's Rx methods with blocking gets, so
 * every assertion sees the server's answer directly. The subscriber can refresh, add to and remove
 * from the list, while the other account is refused with an HTTP 403.
 */
package tv.vhx.lists.mylist

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.video.Video
import tv.vhx.branded.getBrandedProductApiClient
import tv.vhx.idleMainUntil
import tv.vhx.permission.PermissionManager
import tv.vhx.signIn
import tv.vhx.startApiServer

@RunWith(RobolectricTestRunner::class)
class MyListManagerTest {

    private val server = startApiServer()

    @After
    fun stop() = server.shutdown()

    /**
     * Refreshes the permission and idles the main looper until the callback runs; granted stays
     * null until then.
     */
    private fun updatedPermission(): Boolean {
        var granted: Boolean? = null
        PermissionManager.updatePermissionStatus(VHXApplication.context) { granted = it }
        idleMainUntil { granted != null }
        return granted!!
    }

    private fun video(id: Long) = Video().apply { this.id = id }

    @Test
    fun aSubscriberRefreshesAddsAndRemoves() {
        signIn("ada@example.com", "harbour1")
        // Before the refresh the permission reads false even for this subscriber; only the update
        // turns it true.
        assertFalse(PermissionManager.hasPermission())
        assertTrue(updatedPermission())

        val myList = VimeoOTTApiClient.getBrandedProductApiClient().myListManager
        // The refresh returns ids in the server's order and mixes videos with collections; 10 is
        // checked below as a Collection.
        assertEquals(listOf(104L, 10L), myList.refreshMyList().blockingGet().map { it.id })
        assertTrue(myList.isOnMyList(Collection(id = 10)))
        assertFalse(myList.isOnMyList(video(101)))

        // Each call completes before the next one, so the membership checks below already see both
        // changes.
        myList.addToWatchlist(video(101), 11, Screen.BROWSE).blockingAwait()
        myList.removeFromWatchlist(video(104), null, Screen.VIDEO_DETAIL).blockingAwait()
        assertTrue(myList.isOnMyList(video(101)))
        assertFalse(myList.isOnMyList(video(104)))
        // The server kept the changes.
        assertEquals(listOf(101L, 10L), myList.refreshMyList().blockingGet().map { it.id })
    }

    @Test
    fun aUserWithoutSubscriptionIsRefused() {
        signIn("ben@example.com", "harbour2")
        assertFalse(updatedPermission())
        assertFalse(PermissionManager.hasPermission(video(101)))
        // A video marked free passes the permission check even without a subscription.
        assertTrue(PermissionManager.hasPermission(video(104).apply { isFree = true }))

        // blockingGet on the Completable returns its error instead of throwing, so the refusal can
        // be inspected.
        val error = VimeoOTTApiClient.getBrandedProductApiClient().myListManager
            .addToWatchlist(video(101), null, Screen.BROWSE).blockingGet()
        assertEquals(403, (error as HttpException).code())
    }
}
