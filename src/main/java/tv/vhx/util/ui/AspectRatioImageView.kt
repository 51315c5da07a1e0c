package tv.vhx.util.ui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * An image view kept at an aspect ratio (width / height): the side named by the constraint base
 * is measured as laid out, the other follows from the ratio. A ratio of 0 measures as usual.
 */
class AspectRatioImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    enum class AspectRatioConstraintBase { WIDTH, HEIGHT }

    private var aspectRatio = 0f
    private var constraintBase = AspectRatioConstraintBase.WIDTH

    fun setAspectRatio(aspectRatio: Float) {
        if (this.aspectRatio != aspectRatio) {
            this.aspectRatio = aspectRatio
            requestLayout()
        }
    }

    fun setAspectRatioConstraintBase(base: AspectRatioConstraintBase) {
        if (constraintBase != base) {
            constraintBase = base
            requestLayout()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The base side keeps the size given by the parent's spec. The derived side ignores its
        // own spec.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // A zero or negative ratio keeps super's measure.
        if (aspectRatio <= 0f) return
        when (constraintBase) {
            AspectRatioConstraintBase.WIDTH ->
                setMeasuredDimension(measuredWidth, (measuredWidth / aspectRatio).toInt())
            AspectRatioConstraintBase.HEIGHT ->
                setMeasuredDimension((measuredHeight * aspectRatio).toInt(), measuredHeight)
        }
    }
}
