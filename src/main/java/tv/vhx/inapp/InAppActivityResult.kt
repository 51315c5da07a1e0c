package tv.vhx.inapp

import android.content.Intent

/** A store activity result kept until the billing service is connected. */
data class InAppActivityResult(val requestCode: Int, val resultCode: Int, val data: Intent?)
