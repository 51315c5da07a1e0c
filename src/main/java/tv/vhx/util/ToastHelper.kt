package tv.vhx.util

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes

object ToastHelper {

    /** Shows a short toast, when there is a context to show it in. */
    fun showToast(context: Context?, @StringRes messageId: Int) {
        // A null context shows nothing and throws nothing.
        context?.let { Toast.makeText(it, messageId, Toast.LENGTH_SHORT).show() }
    }
}
