/*
 * Checks the application that Robolectric starts and the values derived from it: the context
 * singleton, the version, the brand name and the device type. Resource qualifiers switch the
 * device type between phone, tablet and TV.
 */
package tv.vhx

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import tv.vhx.util.Branded
import tv.vhx.util.Device

@RunWith(RobolectricTestRunner::class)
class VHXApplicationTest {

    @Test
    fun applicationStartsWithTheAppsManifestAndResources() {
        val application = RuntimeEnvironment.getApplication()
        // Robolectric builds the app's own application class, so the static accessors below read
        // this instance.
        assertTrue(application is VHXApplication)
        assertSame(application, VHXApplication.context)
        assertEquals("1.0", VHXApplication.version)
        assertEquals(application.getString(R.string.app_name), Branded.name)
        assertEquals(Device.Type.PHONE, Device.type)
    }

    @Test
    @Config(qualifiers = "television")
    fun aTelevisionIsTv() {
        assertEquals(Device.Type.TV, Device.getType())
    }

    @Test
    @Config(qualifiers = "sw600dp")
    fun aLargeScreenIsATablet() {
        // The sw600dp qualifier alone is enough to classify the device as a tablet.
        assertEquals(Device.Type.TABLET, Device.type)
    }

    @Test
    fun qaOverridesOfTheBrandsFlagsWin() {
        // The test compares against the brand's own value, so it holds whichever way the brand
        // sets the flag: forcing the opposite must change what Branded.hasPassword reports.
        val branded = Branded.hasPassword
        VHXApplication.preferences.forceHasPassword(!branded)
        assertEquals(!branded, Branded.hasPassword)
    }
}
