/*
 * Captures the views behind blurView into a downscaled internal bitmap, passes it through a
 * BlurAlgorithm and paints the result back, scaled up, onto blurView's canvas. The bitmap and
 * canvas are built in init; if blurView is not yet measured, this waits for the first layout. A
 * pre-draw listener invalidates blurView on each frame, and isMeDrawingNow stops the redraw from
 * triggering itself: it is set when drawing starts and cleared by a task posted after onDrawEnd.
 * The default algorithm returns the bitmap unchanged, so until setBlurAlgorithm is called the
 * content is only downscaled.
 */
package tv.vhx.util.blur

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import eightbitlab.com.blurview.BlurAlgorithm
import kotlin.math.ceil

class CustomBlockingBlurController(val blurView: View, private val rootView: ViewGroup) : CustomBlurController {

    companion object {

        private val TAG = CustomBlockingBlurController::class.java.simpleName

        // Scaled bitmap sizes are rounded up to a multiple of this value.
        private const val ROUNDING_VALUE = 16
    }

    /**
     * The view size is divided by this to get the bitmap size, and draw multiplies by it again.
     */
    private val scaleFactor = CustomBlurController.DEFAULT_SCALE_FACTOR

    private var blurRadius = CustomBlurController.DEFAULT_BLUR_RADIUS

    /**
     * These hold the ratio of the unrounded scaled size to the rounded bitmap size, and they
     * correct every scale so the rounding padding does not stretch the image.
     */
    private var roundingWidthScaleFactor = 1f
    private var roundingHeightScaleFactor = 1f

    private val relativeViewBounds = Rect()

    private var internalBitmap: Bitmap? = null
    private var internalCanvas: Canvas? = null

    private val locationInWindow = IntArray(2)

    private var isBlurEnabled = true

    private var windowBackground: Drawable? = null

    var isMeDrawingNow = false

    /**
     * The listener is registered only through setBlurAutoUpdate, which init calls.
     */
    private val drawListener = object : ViewTreeObserver.OnPreDrawListener {
        override fun onPreDraw(): Boolean {
            if (!isMeDrawingNow) {
                updateBlur()
            }
            // Returning true lets the frame draw even when no refresh was requested.
            return true
        }
    }

    private val onDrawEndTask = object : Runnable {
        override fun run() {
            isMeDrawingNow = false
        }
    }

    private var hasFixedTransformationMatrix = false
    private var shouldTryToOffsetCoords = true

    private var blurAlgorithm: BlurAlgorithm? = object : BlurAlgorithm {
        override fun blur(bitmap: Bitmap?, blurRadius: Float): Bitmap? = bitmap

        override fun destroy() {
        }

        override fun canModifyBitmap(): Boolean = true

        override fun getSupportedBitmapConfig(): Bitmap.Config = Bitmap.Config.ARGB_8888
    }

    /**
     * A view that is not yet measured gets its bitmap after the first global layout instead.
     */
    init {
        val measuredWidth = blurView.measuredWidth
        val measuredHeight = blurView.measuredHeight

        if (isZeroSized(measuredWidth, measuredHeight)) {
            deferBitmapCreation()
        } else {
            init(measuredWidth, measuredHeight)
        }
    }

    /**
     * For example, with a scale factor of 8, a width of 100 gives ceil(12.5) = 13; rounding up
     * keeps the bitmap at least as large as the view area it covers.
     */
    private fun downScaleSize(value: Float): Int {
        return ceil((value / scaleFactor).toDouble()).toInt()
    }

    private fun roundSize(value: Int): Int {
        // This rounds up to the next multiple of 16: 13 becomes 13 - 13 + 16 = 16, while 32 stays
        // 32.
        return if (value % ROUNDING_VALUE != 0) value - value % ROUNDING_VALUE + ROUNDING_VALUE else value
    }

    fun init(measuredWidth: Int, measuredHeight: Int) {
        // A zero size turns drawing and auto-update off and allocates no bitmap, so
        // drawBlurredContent draws nothing until a later init gets a real size.
        if (isZeroSized(measuredWidth, measuredHeight)) {
            isBlurEnabled = false
            blurView.setWillNotDraw(true)
            setBlurAutoUpdate(false)
            return
        } else {
            isBlurEnabled = true
            blurView.setWillNotDraw(false)
        }

        allocateBitmap(measuredWidth, measuredHeight)
        // The canvas is null when no bitmap was made, which happens when blurAlgorithm is null,
        // and every later canvas use is null-safe.
        internalCanvas = internalBitmap?.let { Canvas(it) }

        setBlurAutoUpdate(true)

        // With a fixed matrix, the transform is set once here instead of on every frame in
        // drawBlurredContent.
        if (hasFixedTransformationMatrix) {
            setupInternalCanvasMatrix()
        }
    }

    private fun isZeroSized(measuredWidth: Int, measuredHeight: Int): Boolean {
        // With a positive scale factor, ceil turns any positive size into at least 1, so this is
        // true only for a dimension that is 0, as in an unmeasured view.
        return downScaleSize(measuredHeight.toFloat()) == 0 || downScaleSize(measuredWidth.toFloat()) == 0
    }

    fun updateBlur() {
        // The flag is set before invalidating, so the pre-draw pass this causes does not call
        // updateBlur again.
        isMeDrawingNow = true
        blurView.invalidate()
    }

    private fun deferBitmapCreation() {
        blurView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // The listener removes itself, so init runs only once per deferral.
                blurView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                init(blurView.measuredWidth, blurView.measuredHeight)
            }
        })
    }

    private fun allocateBitmap(measuredWidth: Int, measuredHeight: Int) {
        val nonRoundedScaledWidth = downScaleSize(measuredWidth.toFloat())
        val nonRoundedScaledHeight = downScaleSize(measuredHeight.toFloat())

        val scaledWidth = roundSize(nonRoundedScaledWidth)
        val scaledHeight = roundSize(nonRoundedScaledHeight)

        // Using the earlier numbers, 13 / 16 gives 0.8125.
        roundingHeightScaleFactor = nonRoundedScaledHeight.toFloat() / scaledHeight
        roundingWidthScaleFactor = nonRoundedScaledWidth.toFloat() / scaledWidth

        internalBitmap = blurAlgorithm?.supportedBitmapConfig?.let {
            Bitmap.createBitmap(scaledWidth, scaledHeight, it)
        }
    }

    private fun setupInternalCanvasMatrix() {
        // This is the rectangle in blurView's own coordinates; the steps below move it into
        // rootView's space so the capture lines up.
        blurView.getDrawingRect(relativeViewBounds)

        if (shouldTryToOffsetCoords) {
            try {
                // This throws when blurView is not a descendant of rootView; on that call the rect
                // keeps its local coordinates, and later calls switch to the window location.
                rootView.offsetDescendantRectToMyCoords(blurView, relativeViewBounds)
            } catch (e: IllegalArgumentException) {
                // Fall back to the window location on later calls
                shouldTryToOffsetCoords = false
            }
        } else {
            blurView.getLocationInWindow(locationInWindow)
            val left = locationInWindow[0]
            val top = locationInWindow[1]
            relativeViewBounds.offset(left, top)
        }

        // For example, a scale factor of 8 and a rounding factor of 0.8125 give dx = 6.5, so each
        // bitmap pixel covers 6.5 view pixels.
        val dx = scaleFactor * roundingWidthScaleFactor
        val dy = scaleFactor * roundingHeightScaleFactor

        // The offset is negative and divided by dx because the scale below applies before the
        // translate, so a root point x lands at (x - left) / dx and blurView's top-left maps to
        // the bitmap origin.
        var scaledLeftPosition = -relativeViewBounds.left / dx
        var scaledTopPosition = -relativeViewBounds.top / dy

        // Translate canvas to compensate blurView position.
        scaledLeftPosition -= blurView.translationX / dx
        scaledTopPosition -= blurView.translationY / dy

        // Translate canvas to compensate blurView position.
        internalCanvas?.run {
            translate(scaledLeftPosition, scaledTopPosition)
            scale(1 / dx, 1 / dy)
        }
    }

    private fun drawUnderlyingViews() {
        // The window background is painted first so that transparent areas of the hierarchy have
        // something under them.
        internalCanvas?.let { windowBackground?.draw(it) }
        rootView.draw(internalCanvas)
    }

    override fun drawBlurredContent(canvas: Canvas) {
        isMeDrawingNow = true
        if (isBlurEnabled) {
            if (hasFixedTransformationMatrix) {
                drawUnderlyingViews()
            } else {
                // Save and restore stop the per-frame translate and scale from piling up on the
                // canvas between frames.
                internalCanvas?.save()

                setupInternalCanvasMatrix()
                drawUnderlyingViews()

                internalCanvas?.restore()
            }

            // The captured bitmap is blurred before being painted, and the result may replace
            // internalBitmap.
            blurAndSave()
            draw(canvas)
        }
    }

    private fun draw(canvas: Canvas) {
        canvas.save()
        // Scaling by dx and dy maps the bitmap back onto the view; with the earlier numbers, 16 ×
        // 6.5 = 104 pixels covers a 100-pixel width.
        canvas.scale(scaleFactor * roundingWidthScaleFactor, scaleFactor * roundingHeightScaleFactor)
        internalBitmap?.let { canvas.drawBitmap(it, 0f, 0f, null) }
        canvas.restore()
    }

    override fun onDrawEnd(canvas: Canvas) {
        // Clear the drawing flag once the current frame has been handled
        blurView.post(onDrawEndTask)
    }

    private fun blurAndSave() {
        // The algorithm may return a new bitmap, which replaces the stored one; the internal
        // canvas then draws into it, as init sets it up.
        val drawnBitmap = internalBitmap
        internalBitmap = blurAlgorithm?.blur(internalBitmap, blurRadius)
        if (internalBitmap !== drawnBitmap) {
            internalCanvas = internalBitmap?.let { Canvas(it) }
            // A new Canvas starts with an identity matrix, so a fixed transform must be applied
            // again or later captures would be misplaced.
            if (hasFixedTransformationMatrix) {
                setupInternalCanvasMatrix()
            }
        }
    }

    override fun updateBlurViewSize() {
        // This rebuilds the bitmap and canvas at the current measured size, or turns the blur off
        // if that size is zero.
        init(blurView.measuredWidth, blurView.measuredHeight)
    }

    override fun destroy() {
        // The pre-draw listener is removed first so that no further refresh uses the recycled
        // bitmap.
        setBlurAutoUpdate(false)
        blurAlgorithm?.destroy()
        internalBitmap?.recycle()
    }

    override fun setBlurRadius(radius: Float) {
        // The new radius is read on the next blurAndSave, so it shows on the next frame.
        blurRadius = radius
    }

    override fun setBlurAlgorithm(algorithm: BlurAlgorithm) {
        // The existing bitmap keeps the config of the previous algorithm until init allocates a
        // new one.
        blurAlgorithm = algorithm
    }

    override fun setWindowBackground(windowBackground: Drawable?) {
        this.windowBackground = windowBackground
    }

    override fun setBlurEnabled(enabled: Boolean) {
        // Invalidating redraws at once, so turning the blur off shows the view without blurred
        // content on the next frame.
        this.isBlurEnabled = enabled
        setBlurAutoUpdate(enabled)
        blurView.invalidate()
    }

    override fun setBlurAutoUpdate(enabled: Boolean) {
        // Removing the listener before adding it keeps it from being registered twice when this is
        // called repeatedly with true.
        blurView.viewTreeObserver.removeOnPreDrawListener(drawListener)
        if (enabled) {
            blurView.viewTreeObserver.addOnPreDrawListener(drawListener)
        }
    }

    override fun setHasFixedTransformationMatrix(hasFixedTransformationMatrix: Boolean) {
        // This is read only in init, blurAndSave and drawBlurredContent; if it is set to true
        // after init, the canvas has no transform until init runs again or the bitmap is replaced.
        this.hasFixedTransformationMatrix = hasFixedTransformationMatrix
    }
}
