package com.valrebex.player.core

/** Told of each analytics event the player has delivered, as a map of its fields. */
interface VimeoAnalyticsListener {
    /**
     * Called once per "start", "pause", "resume" or "finish", directly from the player's state
     * callbacks.
     */
    fun onEventDeliverySuccess(analyticsMap: Map<String, Any>)
}
