package tv.vhx.util.download

import com.google.android.exoplayer2.text.SubtitleDecoderException
import com.google.android.exoplayer2.upstream.HttpDataSource

/**
 * Compared with the lowercased extension of an HTTP error's last path segment, anywhere in the
 * cause chain. For example, "en.VTT" matches.
 */
private val subtitleFiles = setOf("vtt", "srt")

/**
 * Whether a playback error came from a side-loaded subtitle file (it could not be loaded or read)
 * rather than from the video; callable as `error.isSubtitlesRelated()` and `isSubtitlesRelated(error)`.
 */
val isSubtitlesRelated: Throwable.() -> Boolean = {
    generateSequence(this) { it.cause }.any { error ->
        error is SubtitleDecoderException || (error as? HttpDataSource.HttpDataSourceException)
            ?.dataSpec?.uri?.lastPathSegment?.substringAfterLast('.')?.lowercase() in subtitleFiles
    }
}
