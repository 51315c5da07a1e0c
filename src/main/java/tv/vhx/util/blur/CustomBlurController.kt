package tv.vhx.util.blur

import android.graphics.Canvas
import android.graphics.drawable.Drawable
import eightbitlab.com.blurview.BlurAlgorithm

/**
 * Draws a blurred copy of what lies behind a view: the view calls drawBlurredContent before its
 * own drawing and onDrawEnd after it.
 */
interface CustomBlurController {

    /**
     * Called before the view draws itself, so the blur lies beneath its content.
     */
    fun drawBlurredContent(canvas: Canvas)

    fun onDrawEnd(canvas: Canvas)

    fun updateBlurViewSize()

    fun destroy()

    fun setBlurRadius(radius: Float)

    fun setBlurAlgorithm(algorithm: BlurAlgorithm)

    fun setWindowBackground(windowBackground: Drawable?)

    fun setBlurEnabled(enabled: Boolean)

    fun setBlurAutoUpdate(enabled: Boolean)

    fun setHasFixedTransformationMatrix(hasFixedTransformationMatrix: Boolean)

    /**
     * Example: a 1080×1920 view is blurred from a 135×240 copy.
     */
    companion object {
        /** The content is drawn at 1/8 of the view's size before blurring. */
        const val DEFAULT_SCALE_FACTOR = 8f

        const val DEFAULT_BLUR_RADIUS = 16f
    }
}
