package com.valrebex.player.live

/** A live stream could not be played; [cause] tells why when known. */
class VHXLiveStreamPlaybackFailedException(cause: Throwable? = null) :
    Exception("Live stream playback failed", cause) {
    /** The player's own error when the failure came from playback. */
    val wrappedPlayerException: Throwable? get() = cause
}
