package tv.vhx.api.models.video.comment

import com.google.gson.annotations.SerializedName

/** A viewer's comment on a video. */
class Comment(
    val id: Long,
    val content: String?,
    @SerializedName("current_user_is_owner") val currentUserIsOwner: Boolean = false
)
