/*
 * Lays out a 160×320 FrameLayout by hand, with a red square above and a blue one below, under a
 * blur view of the same bounds as the blue square. The controller's blurred content is drawn into
 * an offscreen bitmap and its centre pixel is read. With native graphics the colours are really
 * drawn, so the default algorithm must show blue, and an algorithm returning a new copy must still
 * show each new frame after the lower view turns green.
 */
package tv.vhx.util.blur

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.widget.FrameLayout
import eightbitlab.com.blurview.BlurAlgorithm
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** The blur view's content: what lies behind it in the root, drawn through the blur algorithm. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CustomBlockingBlurControllerTest {

    private val context = RuntimeEnvironment.getApplication()
    /**
     * The fields are created anew for each test instance, and controller is called once per test,
     * so the root gets its children only once.
     */
    private val root = FrameLayout(context)
    private val lower = View(context).apply { setBackgroundColor(Color.BLUE) }
    private val blurView = View(context)

    /** A 160×320 root, red above and [lower] below; the blur view lies over the lower half. */
    private fun controller(): CustomBlockingBlurController {
        root.addView(View(context).apply { setBackgroundColor(Color.RED) }, FrameLayout.LayoutParams(160, 160))
        root.addView(lower, FrameLayout.LayoutParams(160, 160).apply { topMargin = 160 })
        root.addView(blurView, FrameLayout.LayoutParams(160, 160).apply { topMargin = 160 })
        // Nothing attaches this root to a window, so it must be measured and laid out here;
        // otherwise the views would have no size to draw.
        root.measure(View.MeasureSpec.makeMeasureSpec(160, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 160, 320)
        return CustomBlockingBlurController(blurView, root)
    }

    /** The colour the blur view shows in its middle. */
    private fun CustomBlockingBlurController.shown(): Int {
        val bitmap = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888)
        drawBlurredContent(Canvas(bitmap))
        // The centre of the 160-pixel square, 80 pixels from each edge, is the pixel compared.
        return bitmap.getPixel(80, 80)
    }

    @Test
    fun theViewShowsWhatLiesBehindIt() {
        assertEquals(Color.BLUE, controller().shown())
    }

    @Test
    fun anAlgorithmGivingANewBitmapShowsEachFrame() {
        val controller = controller()
        controller.setBlurAlgorithm(object : BlurAlgorithm {
            // Returns a fresh copy rather than changing its input, and canModifyBitmap reports
            // false to match.
            override fun blur(bitmap: Bitmap, blurRadius: Float): Bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true)
            override fun destroy() {}
            override fun canModifyBitmap() = false
            override fun getSupportedBitmapConfig() = Bitmap.Config.ARGB_8888
        })
        assertEquals(Color.BLUE, controller.shown())
        lower.setBackgroundColor(Color.GREEN)
        // The second draw must pick up the changed background, so the controller cannot keep
        // showing the first bitmap the algorithm returned.
        assertEquals(Color.GREEN, controller.shown())
    }
}
