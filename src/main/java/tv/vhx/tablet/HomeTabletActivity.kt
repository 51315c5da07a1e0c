package tv.vhx.tablet

import tv.vhx.home.HomeActivity

/**
 * The home screen on tablets: the same tabs and screens as [HomeActivity]; its manifest entry lets
 * it follow the device's orientation.
 */
class HomeTabletActivity : HomeActivity()
