package com.valrebex.player.core

/** Receives the player's analytics events, each a map of its fields (see [VimeoVideoPlayer]). */
interface VimeoAnalyticsListener {
    fun onEventDeliverySuccess(analyticsMap: Map<String, Any>)
}
