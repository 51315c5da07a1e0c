/*
 * Collects app analytics and crash reporting behind one object: initLibraries fills
 * analyticsIntegrations with the integrations this build is configured for, starts the device id
 * lookup and sets up Sentry and Crashlytics. Most work is then put on the io scheduler, where
 * forEachIntegrationAsync runs a block over every registered integration in insertion order.
 * Player events come in through vimeoAnalyticsListener, and app events come in through sendEvent
 * and sendScreenEvent. Both paths share lastVideoCollectionPair, which adds a collectionId to
 * player events of the last opened video detail. initLibraries should run before events are sent,
 * because an integration added later is missed by blocks already dispatched.
 */
package tv.vhx.api.analytics

import android.content.res.Configuration
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.valrebex.player.core.VimeoAnalyticsListener
import io.reactivex.Scheduler
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.schedulers.Schedulers
import io.sentry.android.core.SentryAndroid
import io.sentry.core.Sentry
import io.sentry.core.SentryLevel
import io.sentry.core.protocol.User
import java.net.HttpURLConnection
import java.util.Random
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.models.AnalyticsEvent
import tv.vhx.api.analytics.models.AnalyticsVideoEvent
import tv.vhx.extension.debugLog
import tv.vhx.extension.isEmail
import tv.vhx.inapp.Subscription
import tv.vhx.util.Branded
import tv.vhx.util.Device

object AnalyticsClient {
    /**
     * This is a getter, so every access asks for Schedulers.io(), which RxJava backs with one
     * shared pool of worker threads.
     */
    private val scheduler: Scheduler
        get() = Schedulers.io()

    /**
     * Created once per process on first use, as a random 64-bit value printed as unsigned hex. For
     * example, -1 gives "ffffffffffffffff" and 255 gives "ff".
     */
    private val anonymousUserId: String by lazy {
        java.lang.Long.toHexString(Random().nextLong())
    }

    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException, so callers
     * can check isDeviceIdInitialized first.
     */
    internal lateinit var deviceId: String

    internal val isDeviceIdInitialized: Boolean get() = ::deviceId.isInitialized

    /**
     * This is a plain mutable list. It is filled on the thread that calls initLibraries and read
     * later from io threads or by registerPushToken.
     */
    internal val analyticsIntegrations: MutableList<AnalyticsIntegration<*>> by lazy {
        mutableListOf<AnalyticsIntegration<*>>()
    }

    /**
     * When getInstance throws, this stays null for the life of the process and every Crashlytics
     * call below is skipped through the safe call.
     */
    private val crashlytics: FirebaseCrashlytics? by lazy {
        try {
            FirebaseCrashlytics.getInstance()
        } catch (ex: Exception) {
            ex.printStackTrace()
            null
        }
    }

    /**
     * The value is computed once, from the orientation at first access, so later rotations don't
     * change it. Any orientation other than landscape or portrait gives null.
     */
    internal val platformType: String? by lazy {
        when (Device.screenOrientation) {
            Configuration.ORIENTATION_LANDSCAPE -> "landscape"
            Configuration.ORIENTATION_PORTRAIT -> "portrait"
            else -> null
        }
    }

    internal val deviceType: String? by lazy {
        Device.type?.value
    }

    val platformId = Branded.platformId

    internal val semaphore = Semaphore(1)

    /**
     * Each delivered map becomes an AnalyticsEvent, and a map that fromMap rejects (null) is
     * dropped. The event is filled in on an io thread and then handed to all integrations in a
     * second scheduled task.
     */
    var vimeoAnalyticsListener: VimeoAnalyticsListener = object : VimeoAnalyticsListener {
        override fun onEventDeliverySuccess(analyticsMap: Map<String, Any>) {
            AnalyticsEvent.fromMap(analyticsMap)?.let { analyticsEvent -> scheduler.scheduleDirect {
                analyticsEvent.productId = Branded.id.toLong()
                // A siteId that isn't numeric becomes null instead of throwing.
                analyticsEvent.siteId = Branded.siteId.toLongOrNull()
                // The stored email is attached only when isEmail accepts it, otherwise null.
                analyticsEvent.userEmail = VHXApplication.preferences.userEmail.takeIf {
                    it.isEmail()
                }
                analyticsEvent.deviceId = DeviceIdReference(AnalyticsClient).get()
                // collectionId is only set when the event's video is the one last opened on
                // VIDEO_DETAIL. For example, a pair of (5, 9) and an event for video 5 gives
                // collectionId 9.
                if (analyticsEvent is AnalyticsVideoEvent && analyticsEvent.videoId == lastVideoCollectionPair.first) {
                    analyticsEvent.collectionId = lastVideoCollectionPair.second
                }

                forEachIntegrationAsync { it.logEvent(analyticsEvent) }
            } }
        }
    }

    private fun initDeviceId(): Disposable {
        // Held until the device id is known, so events sent meanwhile wait for it; a lookup
        // already under way is not started again
        if (!semaphore.tryAcquire()) return Disposables.disposed()
        // The returned Disposable is ignored by initLibraries, so the lookup isn't cancelled from
        // here.
        return scheduler.scheduleDirect(DeviceIdInitializer)
    }

    /**
     * Order matters here. The Segment integration is created before Branch so Branch can reuse its
     * anonymousId, and initLibrary is scheduled only after every integration has been added.
     * identify then queues its own fan-out behind that task.
     */
    fun initLibraries() {
        val context = VHXApplication.context

        // OTT is always registered and is always first.
        analyticsIntegrations.add(OTTAnalyticsIntegration())

        try {
            // A Firebase constructor that throws is logged and left out, and the rest of the setup
            // still runs.
            analyticsIntegrations.add(FirebaseAnalyticsIntegration(context))
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        this.initDeviceId()

        initSentry()

        crashlytics?.setCrashlyticsCollectionEnabled(true)

        if (Branded.facebookAppId != null) {
            analyticsIntegrations.add(FacebookAnalyticsIntegration(context, Branded.appPackage))
        }

        val segmentKey = Branded.segmentKey
        // The Segment integration is kept in a local value so Branch can reuse its anonymousId.
        // The value is null when no key is configured.
        val segmentIntegration = if (segmentKey != null) {
            SegmentAnalyticsIntegration(context,
                    segmentKey,
                    VHXApplication.preferences.userId,
                    Branded.defaultSegmentHeartbeatFrequency,
                    Branded.defaultSegmentSendUserId).also {
                analyticsIntegrations.add(it)
            }
        } else null

        // Branch is never added on TV devices, and without Segment it gets a null anonymous id.
        if (Branded.branchKey != null && Device.type != Device.Type.TV) {
            analyticsIntegrations.add(BranchAnalyticsIntegration(
                    context,
                    segmentIntegration?.anonymousId
            ))
        }

        forEachIntegrationAsync { it.initLibrary() }

        identify()
    }

    /**
     * Tags are set on every call. The user is set only when analytics tools are enabled, falling
     * back to anonymousUserId when no user id is stored.
     */
    fun initSentry(baseUrl: String = VHXApplication.preferences.baseUrl) {
        SentryAndroid.init(VHXApplication.context, SentryOptionsConfigurator(baseUrl))

        if (Branded.enableAnalyticsTools) {
            Sentry.setUser(User().apply {
                id = VHXApplication.preferences.userId ?: anonymousUserId
            })
        }

        Sentry.setTag("svod_id", Branded.id.toString())
        Sentry.setTag("site_id", Branded.siteId)
        Sentry.setTag("site_title", Branded.siteTitle)
        Sentry.setTag("app_version", VHXApplication.version)
    }

    /**
     * Integrations whose updateSettings returns null add nothing, so the list can be empty and the
     * caller owns disposing of what is returned.
     */
    fun updateIntegrationsSettings(): List<Disposable> {
        val disposables = mutableListOf<Disposable>()

        analyticsIntegrations.forEach { analyticsIntegration ->
            analyticsIntegration.updateSettings()?.let { disposables.add(it) }
        }

        return disposables
    }

    /**
     * A single task walks the whole list, so integrations are visited one after another on the
     * same io thread.
     */
    internal fun forEachIntegrationAsync(block: (analyticsIntegration: AnalyticsIntegration<*>) -> Unit): Disposable {
        return scheduler.scheduleDirect { analyticsIntegrations.forEach(block) }
    }

    fun identify() {
        if (!Branded.enableAnalyticsTools) return

        // Ids that are null or one character long stop the call. For example, "7" is ignored while
        // "42" is sent.
        val userId = VHXApplication.preferences.userId?.takeIf { it.length > 1 } ?: return

        crashlytics?.setUserId(userId)
        Sentry.setUser(User().apply {
            id = userId
        })
        // Email and name are read now, on the calling thread, so integrations get the values
        // present at call time.
        val userEmail = VHXApplication.preferences.userEmail
        val userName = VHXApplication.preferences.userName
        forEachIntegrationAsync { it.identify(userId, userEmail, userName) }
    }

    /**
     * After this, the Crashlytics user id is replaced and the Sentry user is null. Each
     * integration's reset then runs on an io thread.
     */
    fun reset() {
        if (!Branded.enableAnalyticsTools) return

        Sentry.setUser(User().apply {
            id = anonymousUserId
        })
        crashlytics?.setUserId("")
        Sentry.setUser(null)

        forEachIntegrationAsync { it.reset() }
    }

    private var lastEventTime = System.currentTimeMillis()
    var sessionId = java.lang.Long.toHexString(Random().nextLong())
        get() {
            // A new session id is generated once 30 minutes have passed since the last rotation
            val sessionBoundaryTimeDiff = TimeUnit.MINUTES.toMillis(30L)
            // lastEventTime changes only here, not on every read, so activity does not extend a
            // session. For example, reads at minute 0, 31 and 45 give one id, then a new id at 31
            // that stays at 45.
            if (System.currentTimeMillis() - lastEventTime > sessionBoundaryTimeDiff) {
                lastEventTime = System.currentTimeMillis()
                field = java.lang.Long.toHexString(Random().nextLong())
            }

            return field
        }

    // Last opened video and its collection, used to add the collectionId to player events of that video
    var lastVideoCollectionPair: Pair<Long?, Long?> = Pair(null, null)

    // After starting a screen event, ignore the next one if it is the same as the previous
    var lastScreenEvent: Triple<Screen, Long?, Long?> = Triple(Screen.NONE, null, null)

    /**
     * Triple equality compares the screen and both ids. For example, VIDEO_DETAIL with (7, 3) sent
     * twice in a row sends once, but any different screen in between lets it through again.
     */
    fun sendScreenEvent(screen: Screen, collectionId: Long? = null, videoId: Long? = null) {
        val screenEvent = Triple(screen, collectionId, videoId)
        lastScreenEvent.takeIf { it != screenEvent }?.also {
            lastScreenEvent = screenEvent

            sendEvent(PlatformEventType.SCREEN, screen, collectionId, videoId)

            when(screen) {
                Screen.COLLECTION_DETAIL -> {
                    Sentry.addBreadcrumb("onCollection ${collectionId}")
                }
                Screen.VIDEO_DETAIL -> {
                    // The video id and collection id are stored in that order, which matches the
                    // check in vimeoAnalyticsListener.
                    lastVideoCollectionPair = Pair(videoId, collectionId)

                    Sentry.addBreadcrumb("onVideo ${videoId}")
                }
                else -> {
                    Sentry.addBreadcrumb("onView ${screen.value}")
                }
            }
        }
    }

    @JvmOverloads
    fun sendEvent(platformEventType: PlatformEventType, screen: Screen? = null, collectionId: Long? = null, videoId: Long? = null): Disposable {
        return scheduler.scheduleDirect(PlatformEventRunnable(platformEventType, screen, videoId, collectionId))
    }

    fun logException(throwable: Throwable?) {
        // A null throwable is replaced so both Crashlytics and Sentry still get a report.
        val catchException = throwable ?: UnknownError("No Throwable was provided")
        crashlytics?.recordException(catchException)
        Sentry.captureException(catchException)

        debugLog("Reported exception: $catchException")
    }

    fun logApiFailure(encodedPath: String, statusCode: Int) {
        // Report only 5% of API failures to Sentry to reduce duplicates
        if (Math.random() < 0.05) {
            "[API Failure]".debugLog("$encodedPath $statusCode ${statusCode.httpStatusName}")
            Sentry.captureMessage("[API Failure] $encodedPath $statusCode ${statusCode.httpStatusName}", SentryLevel.DEBUG)
        }
    }

    fun logPlaybackFailure(videoId: Long?, errorCode: Int) {
        // Report only 5% of playback failures to Sentry to reduce duplicates
        if (Math.random() < 0.05) {
            Sentry.captureMessage("[Video Playback Failure] Video ID: $videoId, Error Code: $errorCode", SentryLevel.DEBUG)
        }
    }

    /**
     * Codes that HttpURLConnection defines use its constants, and the others are matched by
     * number. Any unmatched code falls back to its decimal text, for example 499 gives "499".
     */
    private val Int.httpStatusName: String
        get() = when (this) {
            HttpURLConnection.HTTP_OK -> "HTTP_OK"
            HttpURLConnection.HTTP_CREATED -> "HTTP_CREATED"
            HttpURLConnection.HTTP_ACCEPTED -> "HTTP_ACCEPTED"
            HttpURLConnection.HTTP_NOT_AUTHORITATIVE -> "HTTP_NOT_AUTHORITATIVE"
            HttpURLConnection.HTTP_NO_CONTENT -> "HTTP_NO_CONTENT"
            HttpURLConnection.HTTP_RESET -> "HTTP_RESET"
            HttpURLConnection.HTTP_PARTIAL -> "HTTP_PARTIAL"
            HttpURLConnection.HTTP_MULT_CHOICE -> "HTTP_MULTIPLE_CHOICE"
            HttpURLConnection.HTTP_MOVED_PERM -> "HTTP_MOVED_PERM"
            HttpURLConnection.HTTP_MOVED_TEMP -> "HTTP_MOVED_TEMP"
            HttpURLConnection.HTTP_SEE_OTHER -> "HTTP_SEE_OTHER"
            HttpURLConnection.HTTP_NOT_MODIFIED -> "HTTP_NOT_MODIFIED"
            HttpURLConnection.HTTP_USE_PROXY -> "HTTP_USE_PROXY"
            HttpURLConnection.HTTP_BAD_REQUEST -> "HTTP_BAD_REQUEST"
            HttpURLConnection.HTTP_UNAUTHORIZED -> "HTTP_UNAUTHORIZED"
            HttpURLConnection.HTTP_PAYMENT_REQUIRED -> "HTTP_PAYMENT_REQUIRED"
            HttpURLConnection.HTTP_FORBIDDEN -> "HTTP_FORBIDDEN"
            HttpURLConnection.HTTP_NOT_FOUND -> "HTTP_NOT_FOUND"
            HttpURLConnection.HTTP_BAD_METHOD -> "HTTP_BAD_METHOD"
            HttpURLConnection.HTTP_NOT_ACCEPTABLE -> "HTTP_NOT_ACCEPTABLE"
            HttpURLConnection.HTTP_PROXY_AUTH -> "HTTP_PROXY_AUTH"
            HttpURLConnection.HTTP_CLIENT_TIMEOUT -> "HTTP_CLIENT_TIMEOUT"
            HttpURLConnection.HTTP_CONFLICT -> "HTTP_CONFLICT"
            HttpURLConnection.HTTP_GONE -> "HTTP_GONE"
            HttpURLConnection.HTTP_LENGTH_REQUIRED -> "HTTP_LENGTH_REQUIRED"
            HttpURLConnection.HTTP_PRECON_FAILED -> "HTTP_PRECONDITION_FAILED"
            HttpURLConnection.HTTP_ENTITY_TOO_LARGE -> "HTTP_ENTITY_TOO_LARGE"
            HttpURLConnection.HTTP_REQ_TOO_LONG -> "HTTP_REQ_TOO_LONG"
            HttpURLConnection.HTTP_UNSUPPORTED_TYPE -> "HTTP_UNSUPPORTED_TYPE"
            HttpURLConnection.HTTP_INTERNAL_ERROR -> "HTTP_INTERNAL_ERROR"
            HttpURLConnection.HTTP_NOT_IMPLEMENTED -> "HTTP_NOT_IMPLEMENTED"
            HttpURLConnection.HTTP_BAD_GATEWAY -> "HTTP_BAD_GATEWAY"
            HttpURLConnection.HTTP_UNAVAILABLE -> "HTTP_UNAVAILABLE"
            HttpURLConnection.HTTP_GATEWAY_TIMEOUT -> "HTTP_GATEWAY_TIMEOUT"
            HttpURLConnection.HTTP_VERSION -> "HTTP_VERSION"
            416 -> "HTTP_REQUESTED_RANGE_NOT_SATISFIABLE"
            417 -> "HTTP_EXPECTATION_FAILED"
            418 -> "HTTP_I_AM_A_TEAPOT"
            421 -> "HTTP_MISDIRECTED_REQUEST"
            422 -> "HTTP_UNPROCESSABLE_ENTITY"
            423 -> "HTTP_LOCKED"
            424 -> "HTTP_FAILED_DEPENDENCY"
            425 -> "HTTP_RESERVED_FOR_WEBDAV_ADVANCED_COLLECTIONS_EXPIRED_PROPOSAL"
            426 -> "HTTP_UPGRADE_REQUIRED"
            428 -> "HTTP_PRECONDITION_REQUIRED"
            429 -> "HTTP_TOO_MANY_REQUESTS"
            431 -> "HTTP_REQUEST_HEADER_FIELDS_TOO_LARGE"
            451 -> "HTTP_UNAVAILABLE_FOR_LEGAL_REASONS"
            506 -> "HTTP_VARIANT_ALSO_NEGOTIATES_EXPERIMENTAL"
            507 -> "HTTP_INSUFFICIENT_STORAGE"
            508 -> "HTTP_LOOP_DETECTED"
            510 -> "HTTP_NOT_EXTENDED"
            511 -> "HTTP_NETWORK_AUTHENTICATION_REQUIRED"
            else -> this.toString()
        }

    /**
     * Unlike the other fan-outs, this runs synchronously on the calling thread.
     */
    fun registerPushToken(token: String) {
        analyticsIntegrations.forEach { analyticsIntegration ->
            analyticsIntegration.registerPushToken(token)
        }
    }

    fun lastTappedSubscription(subscription: Subscription?) {
        // The Disposable from scheduleDirect is discarded, so the update can't be cancelled once
        // queued.
        scheduler.scheduleDirect(LastTappedSubscriptionUpdater(subscription))
    }
}
