/*
 * Reports the device kind, its id, orientation and screen sizes, reading the application's
 * configuration, display metrics, settings or build model again on each access. Each Kotlin
 * property also gets a Java-friendly getter name and a twin function, so Java code can call
 * getType(), isFireTv() and the like.
 */
package tv.vhx.util

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.provider.Settings
import android.util.TypedValue
import tv.vhx.VHXApplication

/**
 * What kind of device the app runs on, and its screen, read from the current configuration.
 */
object Device {

    enum class Type(val value: String) {
        PHONE("phone"),
        TABLET("tablet"),
        TV("tv")
    }

    private const val TABLET_SMALLEST_WIDTH_DP = 600

    private val context: Context get() = VHXApplication.context

    private val configuration: Configuration get() = context.resources.configuration

    val type: Type
        @JvmName("type") get() = when {
            // TV ui mode is checked before width, so a TV at least 600dp wide still counts as TV.
            // On other devices a smallest width of 720dp gives TABLET, and 360dp gives PHONE.
            configuration.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION -> Type.TV
            configuration.smallestScreenWidthDp >= TABLET_SMALLEST_WIDTH_DP -> Type.TABLET
            else -> Type.PHONE
        }

    /**
     * The getter is renamed type() on the JVM because its default name getType() would clash with
     * this function.
     */
    fun getType(): Type = type

    /** Amazon's Fire TV models are named AFT*. */
    val isFireTv: Boolean @JvmName("fireTv") get() = Build.MODEL.startsWith("AFT")

    fun isFireTv(): Boolean = isFireTv

    /**
     * A null ANDROID_ID becomes an empty string.
     */
    val id: String
        get() = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()

    val orientation: Int get() = configuration.orientation

    /**
     * The same value as orientation, one of the Configuration ORIENTATION constants.
     */
    val screenOrientation: Int get() = orientation

    val actionBarHeight: Int
        @JvmName("actionBarHeight") get() {
            val value = TypedValue()
            // A theme without actionBarSize yields 0; otherwise the dimension is turned into
            // pixels for this screen's density.
            return if (context.theme.resolveAttribute(android.R.attr.actionBarSize, value, true)) {
                TypedValue.complexToDimensionPixelSize(value.data, context.resources.displayMetrics)
            } else {
                0
            }
        }

    fun getActionBarHeight(): Int = actionBarHeight

    val smallerScreenDimension: Int
        /**
         * The shorter side in pixels, whatever the rotation: 1080 by 1920 and 1920 by 1080 both
         * give 1080.
         */
        @JvmName("smallerScreenDimension") get() = context.resources.displayMetrics.run { minOf(widthPixels, heightPixels) }

    fun getSmallerScreenDimension(): Int = smallerScreenDimension

    val largerScreenDimension: Int
        get() = context.resources.displayMetrics.run { maxOf(widthPixels, heightPixels) }
}
