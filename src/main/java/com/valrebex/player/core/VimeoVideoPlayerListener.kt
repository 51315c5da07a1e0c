/*
 * Callbacks that a VimeoVideoPlayer calls on each registered listener as loading, play state,
 * progress, seeks, errors, tracks, fullscreen and casting change.
 */
package com.valrebex.player.core

/** What a [VimeoVideoPlayer] tells about its playback. */
interface VimeoVideoPlayerListener {
    fun onLoadingVideo()
    fun onVideoLoaded()
    fun onVideoPlayerStarted()
    fun onVideoPlayerProgress(currentTimecode: Long)
    fun onVideoPlayerFinished()
    fun onVideoPlayerResumed()
    fun onVideoPlayerPaused()
    fun onVideoPlayerError(exception: Exception?)
    fun onVideoPlayerStartedBuffering()
    fun onVideoPlayerFinishedBuffering()
    fun onVideoPlayerSeeked(newTimecode: Long)
    fun onFullscreenStateChanged(isFullscreen: Boolean)
    /**
     * The index is -1 when no text track is shown.
     */
    fun onSubtitleTrackChanged(currentSubtitleTrackIndex: Int)
    fun onCastStateChanged(isCasting: Boolean)
    fun onTracksLoaded()
}
