package tv.vhx.util.imaging

import android.graphics.drawable.Drawable
import android.widget.ImageView
import androidx.annotation.DrawableRes
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestListener
import tv.vhx.util.ui.theme.ThemeManager

/** Loads images from the API's URLs into views (Glide), over the theme's placeholder. */
object ImageHelper {

    /** A null view does nothing; a null or blank URL leaves the placeholder and fails the listener. */
    fun load(
        imageView: ImageView?,
        url: String?,
        @DrawableRes placeholderDrawableId: Int? = null,
        requestListener: RequestListener<Drawable>? = null
    ) {
        val view = imageView ?: return
        // An explicit placeholder wins over the theme's. It also shows when the load fails.
        val placeholder = placeholderDrawableId ?: ThemeManager.getPlaceholderDrawable(view.context)
        Glide.with(view)
            .load(url?.takeIf { it.isNotBlank() })
            .placeholder(placeholder)
            .error(placeholder)
            .listener(requestListener)
            .into(view)
    }
}

fun ImageView.loadImage(url: String?, @DrawableRes placeholderDrawableId: Int? = null) =
    ImageHelper.load(this, url, placeholderDrawableId)
