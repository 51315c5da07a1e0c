package tv.vhx.api.analytics

import android.content.Context
import io.branch.referral.Branch
import io.branch.referral.util.BranchEvent
import tv.vhx.api.analytics.models.AnalyticsPlatformEvent
import tv.vhx.util.Branded

/** Platform events and user to Branch, tied to Segment's anonymous id when there is one. */
class BranchAnalyticsIntegration(private val context: Context, private val segmentAnonymousId: String?) : AnalyticsIntegration<Branch>() {
    override fun initLibrary() {
        library = Branch.getAutoInstance(context, Branded.branchKey.orEmpty())?.also { branch ->
            segmentAnonymousId?.let { branch.setRequestMetadata("\$segment_anonymous_id", it) }
        }
    }

    override fun logPlatformEvent(event: AnalyticsPlatformEvent) {
        if (library == null) return
        BranchEvent(event.name).apply {
            event.parameters().forEach { (key, value) -> addCustomDataProperty(key, value.toString()) }
        }.logEvent(context)
    }

    override fun identify(userId: String, userEmail: String?, userName: String?) {
        library?.setIdentity(userId)
    }

    override fun reset() {
        library?.logout()
    }
}
