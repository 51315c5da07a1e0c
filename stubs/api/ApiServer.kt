/*
 * Stand-in for the app's REST API server, which can't be had here: a small HTTP server on 127.0.0.1
 * (OkHttp's MockWebServer with a Dispatcher) over the catalogue in catalogue.json beside this file:
 * the product, its collections, videos with their files and subtitles, packages, customers (email,
 * password, subscription, my list, play states, purchases) and comments. Every answer is computed
 * from that data and from what earlier calls changed (tokens issued, my-list edits, comments deleted
 * or reported). Times in the data (live start and end seconds, days and hours left or ago) count
 * from the server's start; a live stream is disconnected in its "disconnected" [from, to) seconds; a
 * video with "drm" names a Widevine licence URL (no licence server answers it).
 *
 * Routes (lists are pages, ?page= and ?per_page= (5), with count, total, _links and _embedded):
 *   POST /oauth/token               grant_type=password (username, password) or refresh_token
 *   GET  /products/{id}             /products/{id}/marketing_opt_in
 *   GET  /products/{id}/help_center: sections of articles made from the catalogue (collections, packages)
 *   GET  /products/{id}/collections?query=          /products/{id}/videos?query=
 *   GET  /collections/{id}          /collections/{id}/items     /collections/{id}/resume
 *   GET  /videos/{id}               /videos/{id}/files (403 unless the user may watch it)
 *   GET  /videos/{id}/live_status   /videos/{id}/comments
 *   GET  /media/{id}.m3u8, /media/{id}/index.m3u8, /media/{id}/clip.ts, /media/{id}.mp4: the video's
 *        file, one two-second clip for every video (media/, made with Debian's ffmpeg from its testsrc
 *        pattern, 64x36, H.264); the .m3u8 is a master playlist of one variant that says the clip has
 *        no closed captions (CLOSED-CAPTIONS=NONE); a live stream's playlist is a sliding window of
 *        three segments while it is started, missing while pending or disconnected, and ends (its last
 *        window) once it ended.
 *   GET  /videos/{id}/subtitles/{language}.vtt|.srt: one cue naming the video, for its languages only
 *   DELETE /comments/{id} (the owner's only)          POST /comments/{id}/report
 *   GET  /me                        /purchases      /purchases/{id}      /purchases/{id}/items
 *   GET  /watchlist, PUT and DELETE /watchlist/{videos|collections}/{id} (403 without subscription)
 *   POST /v2/analytics/platform_events, /v2/analytics/video_events  {"events": [...]}: each event
 *        needs a name (else 422 and none is kept); kept in [analyticsEvents], answered 202
 *   POST /api/subscriptions         the push service's route: {device_token, product_id, user_id}
 *                                   (422 without a device_token), kept in [pushTokens], answered 201
 * An unknown bearer token gets 401 anywhere; so do the signed-in user's routes without a token.
 *
 * Sign-up, sign-in and subscription (bodies are JSON; emails in paths are percent-encoded):
 *   GET  /accounts/{email}/status   /customers/{email}/status   /customers/status?email=   (404: none)
 *   POST /customers                 creates the customer (free, or subscribed by its store billing)
 *   POST /customers/billing         finds the customer whose store billing this is (404: none)
 *   POST /authenticate              email and password: the token (401 for a wrong password); email
 *                                   alone: 405 with a magic link's status_url, which POST answers
 *                                   202 until the link is used (useMagicLink), then the token
 *   POST /oauth/codes               a TV activation code; GET /oauth/codes/{code} answers 202 until
 *                                   a customer enters it (activate), then the token; 404 once it
 *                                   expired (expires_in seconds, or expireActivationCode)
 */
package stubs.api

import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.net.InetAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class ApiServer(catalogue: String = ApiServer::class.java.getResource("/api/catalogue.json")!!.readText()) {

    private class Product(val id: Long, val name: String, val color: String, val marketingOptInDefault: Boolean)
    private class Video(val id: Long, val title: String, val description: String, val seconds: Long, val added: String, val free: Boolean,
                        val formats: List<String>, val subtitles: List<String>?, val tags: List<String>?, val live: List<Long>?,
                        val disconnected: List<Long>?, val cast: List<String>?, val crew: List<String>?,
                        val drm: Boolean)
    private class Coll(val id: Long, val name: String, val type: String, val description: String, val collections: List<Long>?,
                       val videos: List<Long>?, val trailer: Long?, val tags: List<String>?, val featured: Boolean)
    private class Package(val id: Long, val title: String, val description: String, val videos: List<Long>)
    /** A purchase ("purchased" day) or a rental ("rented_hours_ago", "rental_days"). */
    private class Bought(val `package`: Long, val purchased: String?, val rentedHoursAgo: Long?, val rentalDays: Long?)
    private class Customer(val id: Long, val name: String, val email: String, val password: String, val subscriptionDaysLeft: Long?,
                           val myList: List<String>?, val watching: Map<Long, List<Long>>?, val purchases: List<Bought>?)
    private class Comment(val id: Long, val video: Long, val customer: Long, val content: String, val posted: String)
    private class Catalogue(val product: Product, val videos: List<Video>, val collections: List<Coll>, val packages: List<Package>,
                            val customers: List<Customer>, val comments: List<Comment>)

    private val data = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()
        .fromJson(catalogue, Catalogue::class.java)
    private val started = System.currentTimeMillis()
    private val server = MockWebServer()
    private var base = ""

    private val accessTokens = mutableMapOf<String, Customer>()
    private val refreshTokens = mutableMapOf<String, Customer>()
    private val customers = data.customers.toMutableList()
    private val myLists = data.customers.associate { it.id to it.myList.orEmpty().toMutableList() }.toMutableMap()
    /** Customers subscribed through a store purchase registered here, by the purchase's token. */
    private val storeBillings = mutableMapOf<String, Long>()
    private val magicLinks = mutableMapOf<String, Pair<Long, Boolean>>()
    private class ActivationCode(val created: Long, var customer: Long? = null, var expired: Boolean = false)
    private val activationCodes = mutableMapOf<String, ActivationCode>()
    private val deletedComments = mutableSetOf<Long>()
    private val reports = mutableSetOf<Pair<Long, Long>>()

    /** The analytics events taken, in order of arrival, each with its "kind" (platform or video). */
    val analyticsEvents: List<Map<String, Any?>> get() = synchronized(this) { takenEvents.toList() }
    private val takenEvents = mutableListOf<Map<String, Any?>>()

    /** The push tokens registered, in order of arrival. */
    val pushTokens: List<Map<*, *>> get() = synchronized(this) { takenTokens.toList() }
    private val takenTokens = mutableListOf<Map<*, *>>()

    /** Requests whose path (with its query) holds this text are answered a second late, as over a slow network. */
    @Volatile var slowRequest: String? = null

    /** The server's base URL, ending in "/". */
    val url: String get() = "http://127.0.0.1:${server.port}/"

    fun start(): ApiServer = apply {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
                .apply { if (slowRequest?.let { request.path.orEmpty().contains(it) } == true) setHeadersDelay(1, TimeUnit.SECONDS) }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        base = url.removeSuffix("/")
    }

    fun shutdown() = server.shutdown()

    @Synchronized
    private fun answer(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val segments = url.pathSegments.filter { it.isNotEmpty() }
        val id = segments.firstNotNullOfOrNull { it.toLongOrNull() } ?: 0
        val route = request.method + " /" + segments.joinToString("/") { if (it.toLongOrNull() != null) "*" else it }
        if (route == "POST /oauth/token") return token(form(request.body.readUtf8()))
        subscriptionRoute(request, segments)?.let { return it }
        val token = request.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()
        val user = token?.let { accessTokens[it] ?: return error(401, "invalid_token") }
        fun signedIn(answer: (Customer) -> MockResponse?) = if (user == null) error(401, "sign_in_required") else answer(user)
        fun subscriber(answer: (Customer) -> MockResponse?) = signedIn { if (subscribed(it)) answer(it) else error(403, "subscription_required") }

        return when (route) {
            "GET /products/*" -> product(id)?.let { ok(productJson(it)) }
            "GET /products/*/marketing_opt_in" -> product(id)?.let { ok(mapOf("default" to it.marketingOptInDefault)) }
            "GET /products/*/help_center" -> product(id)?.let { ok(helpCenterJson(it)) }
            "GET /products/*/collections" -> product(id)?.let { ok(page(url, "collections", data.collections.filter { matches(it.name, url) }.map(::collectionJson))) }
            "GET /products/*/videos" -> product(id)?.let { ok(page(url, "videos", data.videos.filter { matches(it.title, url) }.map { videoJson(it, user) })) }
            "GET /collections/*" -> collection(id)?.let { ok(collectionJson(it)) }
            "GET /collections/*/items" -> collection(id)?.let { ok(page(url, "items", items(it).map { item -> itemJson(item, user) })) }
            "GET /collections/*/resume" -> collection(id)?.let { c ->
                ok(page(url, "videos", videosIn(c).filter { user?.watching?.containsKey(it.id) == true }.map { videoJson(it, user) }))
            }
            "GET /videos/*" -> video(id)?.let { ok(videoJson(it, user)) }
            "GET /videos/*/files" -> video(id)?.let { if (mayWatch(user, it)) ok(page(url, "files", filesJson(it))) else error(403, "forbidden") }
            "GET /videos/*/live_status" -> video(id)?.takeIf { it.live != null }?.let { ok(mapOf("id" to it.id, "live_status" to liveStatus(it))) }
            "GET /videos/*/comments" -> video(id)?.let { v ->
                val visible = data.comments.filter { it.video == v.id && it.id !in deletedComments && (user?.id to it.id) !in reports }
                ok(page(url, "comments", visible.map { commentJson(it, user) }))
            }
            "DELETE /comments/*" -> signedIn { u ->
                comment(id)?.let { if (it.customer != u.id) error(403, "not_owner") else noContent().also { deletedComments += id } }
            }
            "POST /comments/*/report" -> signedIn { u -> comment(id)?.let { if (reports.add(u.id to id)) noContent() else error(409, "already_reported") } }
            "GET /me" -> signedIn { ok(customerJson(it)) }
            "GET /watchlist" -> subscriber { u -> ok(page(url, "items", myLists.getValue(u.id).mapNotNull(::ref).map { itemJson(it, u) })) }
            "PUT /watchlist/videos/*", "PUT /watchlist/collections/*", "DELETE /watchlist/videos/*", "DELETE /watchlist/collections/*" -> subscriber { u ->
                val key = segments[1].removeSuffix("s") + "/" + id
                ref(key)?.let {
                    myLists.getValue(u.id).run { remove(key); if (request.method == "PUT") add(0, key) }
                    noContent()
                }
            }
            "GET /purchases" -> signedIn { u -> ok(page(url, "purchases", u.purchases.orEmpty().map(::purchaseJson))) }
            "GET /purchases/*" -> signedIn { u -> purchase(u, id)?.let { ok(purchaseJson(it)) } }
            "GET /purchases/*/items" -> signedIn { u ->
                purchase(u, id)?.let { b -> ok(page(url, "items", pkg(b).videos.mapNotNull(::video).map { videoJson(it, u) })) }
            }
            "POST /v2/analytics/platform_events", "POST /v2/analytics/video_events" -> analytics(segments[2].substringBefore('_'), request)
            "POST /api/subscriptions" -> Gson().fromJson(request.body.readUtf8(), Map::class.java)
                ?.takeIf { !(it["device_token"] as? String).isNullOrEmpty() }
                ?.let { takenTokens += it; ok(it).setResponseCode(201) } ?: error(422, "no_device_token")
            else -> media(segments)
        } ?: error(404, "not_found")
    }

    private fun token(form: Map<String, String?>): MockResponse {
        val customer = when (form["grant_type"]) {
            "password" -> customers.find { it.email.equals(form["username"], true) && it.password == form["password"] }
            "refresh_token" -> refreshTokens.remove(form["refresh_token"])
            else -> null
        } ?: return error(401, "invalid_grant")
        return ok(issueToken(customer))
    }

    private fun issueToken(customer: Customer): Map<String, Any> {
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        accessTokens[access] = customer
        refreshTokens[refresh] = customer
        return mapOf("access_token" to access, "refresh_token" to refresh, "token_type" to "bearer", "expires_in" to 7200,
            "user" to userJson(customer))
    }

    private fun userJson(c: Customer) = mapOf("id" to c.id, "name" to c.name, "email" to c.email)

    /** The user followed the magic link emailed to [email]. */
    @Synchronized
    fun useMagicLink(email: String) {
        magicLinks.replaceAll { _, (customer, used) -> customer to (used || customerById(customer)?.email.equals(email, true)) }
    }

    /** The customer with [email] entered the activation [code] on the website; false if it is unknown or expired. */
    @Synchronized
    fun activate(code: String, email: String): Boolean {
        val activation = activationCodes[code.uppercase()]?.takeIf { !expired(it) } ?: return false
        activation.customer = customerByEmail(email)?.id ?: return false
        return true
    }

    @Synchronized
    fun expireActivationCode(code: String) {
        activationCodes[code.uppercase()]?.expired = true
    }

    private fun subscriptionRoute(request: RecordedRequest, segments: List<String>): MockResponse? {
        val url = request.requestUrl!!
        val path = segments.joinToString("/")
        fun body() = Gson().fromJson(request.body.readUtf8().ifEmpty { "{}" }, Map::class.java)
        return when {
            request.method == "GET" && path.matches(Regex("(accounts|customers)/[^/]+/status")) ->
                statusOf(customerByEmail(segments[1]), segments[0] == "accounts")
            request.method == "GET" && path == "customers/status" -> statusOf(customerByEmail(url.queryParameter("email")), false)
            request.method == "POST" && path == "customers" -> createCustomer(body())
            request.method == "POST" && path == "customers/billing" -> findByBilling(body())
            request.method == "POST" && path == "authenticate" -> authenticate(body())
            request.method == "POST" && segments.size == 3 && path.startsWith("oauth/status/") -> magicLinkStatus(segments[2])
            request.method == "POST" && path == "oauth/codes" -> newActivationCode()
            request.method == "GET" && segments.size == 3 && path.startsWith("oauth/codes/") -> activationStatus(segments[2])
            else -> null
        }
    }

    private fun customerById(id: Long) = customers.find { it.id == id }

    private fun customerByEmail(email: String?) = customers.find { it.email.equals(email, true) }

    private fun statusOf(c: Customer?, accountOnly: Boolean) = when {
        c == null -> error(404, "not_found")
        accountOnly -> ok(mapOf("email" to c.email))
        else -> ok(customerJson(c))
    }

    /** A store billing is the store's purchase token; registering it subscribes the customer. */
    private fun billingToken(body: Map<*, *>) = (body["billing"] as? Map<*, *>)?.let { (it["purchase_token"] ?: it["receipt_id"]) as? String }

    private fun productMatches(body: Map<*, *>) = (body["product"] as? String)?.substringAfterLast('/')?.toLongOrNull() == data.product.id

    private fun customerWithToken(c: Customer) = ok(userJson(c) + ("oauth_token" to issueToken(c)))

    private fun createCustomer(body: Map<*, *>): MockResponse {
        if (!productMatches(body)) return error(404, "unknown_product")
        val email = body["email"] as? String ?: return error(422, "email_required")
        val billing = billingToken(body)
        if (billing != null && storeBillings[billing].let { it != null && customerById(it)?.email?.equals(email, true) != true }) {
            return error(409, "billing_used")
        }
        val existing = customerByEmail(email)
        val customer = when {
            existing == null -> Customer(customers.maxOf { it.id } + 1, body["name"] as? String ?: email.substringBefore('@'), email,
                body["password"] as? String ?: "", null, null, null, null).also { customers += it; myLists[it.id] = mutableListOf() }
            // An existing account is only joined by its own password, or by a store purchase to attach.
            billing != null || existing.password == body["password"] -> existing
            else -> return error(401, "wrong_password")
        }
        billing?.let { storeBillings[it] = customer.id }
        return customerWithToken(customer)
    }

    private fun findByBilling(body: Map<*, *>): MockResponse {
        if (!productMatches(body)) return error(404, "unknown_product")
        val customer = billingToken(body)?.let { storeBillings[it] }?.let(::customerById) ?: return error(404, "not_found")
        return customerWithToken(customer)
    }

    private fun authenticate(body: Map<*, *>): MockResponse {
        val customer = customerByEmail(body["email"] as? String) ?: return error(404, "not_found")
        val password = body["password"] as? String
        return when {
            password == null -> {
                val link = UUID.randomUUID().toString()
                magicLinks[link] = customer.id to false
                ok(mapOf("user" to userJson(customer), "status_url" to "/oauth/status/$link")).setResponseCode(405)
            }
            password == customer.password -> ok(mapOf("user" to userJson(customer), "token" to issueToken(customer)))
            else -> error(401, "wrong_password")
        }
    }

    private fun magicLinkStatus(link: String): MockResponse {
        val (customer, used) = magicLinks[link] ?: return error(404, "not_found")
        if (!used) return ok(emptyMap<String, Any>()).setResponseCode(202)
        magicLinks.remove(link)
        return ok(issueToken(customerById(customer)!!))
    }

    private fun newActivationCode(): MockResponse {
        val code = generateSequence { (1..6).map { CODE_LETTERS.random() }.joinToString("") }.first { it !in activationCodes }
        activationCodes[code] = ActivationCode(System.currentTimeMillis())
        return ok(mapOf("code" to code, "expires_in" to CODE_LIFETIME / 1000)).setResponseCode(201)
    }

    private fun expired(a: ActivationCode) = a.expired || System.currentTimeMillis() - a.created > CODE_LIFETIME

    private fun activationStatus(code: String): MockResponse {
        val activation = activationCodes[code.uppercase()]?.takeIf { !expired(it) } ?: return error(404, "expired_code")
        val customer = activation.customer?.let(::customerById) ?: return ok(emptyMap<String, Any>()).setResponseCode(202)
        activationCodes.remove(code.uppercase())
        return ok(issueToken(customer))
    }

    /** A form-encoded body's fields. */
    private fun form(body: String) = "http://form/?$body".toHttpUrl().let { u -> u.queryParameterNames.associateWith { u.queryParameter(it) } }

    private fun subscribed(u: Customer) = u.subscriptionDaysLeft?.let { it > 0 } ?: false || u.id in storeBillings.values

    private fun purchasedAt(b: Bought) = b.rentedHoursAgo?.let { started - it * HOUR } ?: DAY_FORMAT.parse(b.purchased!!)!!.time

    private fun expiry(b: Bought) = b.rentalDays?.let { purchasedAt(b) + it * DAY }

    private fun expired(b: Bought) = expiry(b)?.let { it < System.currentTimeMillis() } ?: false

    private fun mayWatch(u: Customer?, v: Video) = v.free || u != null &&
            (subscribed(u) || u.purchases.orEmpty().any { !expired(it) && v.id in pkg(it).videos })

    private fun liveStatus(v: Video): String {
        val seconds = (System.currentTimeMillis() - started) / 1000
        return when {
            seconds < v.live!![0] -> "pending"
            v.disconnected?.let { seconds >= it[0] && seconds < it[1] } == true -> "disconnected"
            seconds < v.live[1] -> "started"
            else -> "ended"
        }
    }

    /** A live stream's files are missing while it is pending or disconnected. */
    private fun onAir(v: Video) = v.live == null || liveStatus(v) !in setOf("pending", "disconnected")

    private fun matches(name: String, url: HttpUrl) = name.contains(url.queryParameter("query").orEmpty(), ignoreCase = true)

    private fun product(id: Long) = data.product.takeIf { it.id == id }
    private fun video(id: Long) = data.videos.find { it.id == id }
    private fun collection(id: Long) = data.collections.find { it.id == id }
    private fun comment(id: Long) = data.comments.find { it.id == id && it.id !in deletedComments }
    private fun pkg(b: Bought) = data.packages.first { it.id == b.`package` }
    private fun purchase(u: Customer, id: Long) = u.purchases.orEmpty().find { it.`package` == id }

    /** "video/12" or "collection/3". */
    private fun ref(key: String): Any? = key.substringAfter('/').toLongOrNull()?.let { if (key.startsWith("video/")) video(it) else collection(it) }

    /** A dynamic collection holds every video, newest first; others their collections, then their videos. */
    private fun items(c: Coll): List<Any> =
        if (c.type == "dynamic") data.videos.sortedByDescending { it.added }
        else c.collections.orEmpty().mapNotNull(::collection) + c.videos.orEmpty().mapNotNull(::video)

    private fun videosIn(c: Coll): List<Video> = items(c).flatMap { if (it is Coll) videosIn(it) else listOf(it as Video) }

    private fun productJson(p: Product) = mapOf("id" to p.id, "name" to p.name, "color" to p.color, "is_package" to false,
        "_links" to mapOf("self" to href("/products/${p.id}"), "collections" to href("/products/${p.id}/collections"),
            "videos" to href("/products/${p.id}/videos")))

    private fun itemJson(item: Any, user: Customer?) = if (item is Video) videoJson(item, user) else collectionJson(item as Coll)

    private fun collectionJson(c: Coll): Map<String, Any?> {
        val path = "/collections/${c.id}"
        return mapOf("id" to c.id, "type" to c.type, "name" to c.name, "description" to c.description,
            "items_count" to items(c).size, "videos_count" to videosIn(c).size,
            "seasons_count" to c.collections?.size?.takeIf { c.type == "series" }, "featured" to c.featured,
            "thumbnail" to images("collections", c.id), "tags" to c.tags?.map { mapOf("name" to it) }, "trailer_id" to c.trailer,
            "_links" to mapOf("self" to href(path), "items" to href("$path/items")),
            "_embedded" to c.trailer?.let { mapOf("trailer" to videoJson(video(it)!!, null)) })
    }

    private fun videoJson(v: Video, user: Customer?): Map<String, Any?> {
        val path = "/videos/${v.id}"
        val subtitles = v.subtitles.orEmpty().mapIndexed { i, language ->
            mapOf("id" to v.id * 100 + i + 1, "label" to Locale(language).getDisplayLanguage(Locale.ENGLISH), "srclang" to language,
                "kind" to "captions", "_links" to mapOf("srt" to href("$path/subtitles/$language.srt"), "vtt" to href("$path/subtitles/$language.vtt")))
        }
        val parent = data.collections.find { v.id in it.videos.orEmpty() }
        val series = parent?.let { p -> data.collections.find { p.id in it.collections.orEmpty() } }
        val playState = user?.watching?.get(v.id)?.let { (timecode, hoursAgo) ->
            mapOf("timecode" to timecode, "duration" to v.seconds, "completed" to (timecode >= v.seconds), "timestamp" to iso(started - hoursAgo * HOUR))
        }
        return mapOf("id" to v.id, "type" to "video", "title" to v.title, "name" to v.title, "description" to v.description,
            "created_at" to day(v.added), "updated_at" to day(v.added),
            "duration" to mapOf("seconds" to v.seconds, "formatted" to "%02d:%02d".format(v.seconds / 60, v.seconds % 60)),
            "is_free" to v.free, "is_commenting_enabled" to true,
            "live_video" to (v.live != null), "live_status" to v.live?.let { liveStatus(v) },
            "scheduled_at" to v.live?.let { iso(started + it[0] * 1000) },
            "thumbnail" to images("videos", v.id), "files_count" to v.formats.size, "subtitles_count" to subtitles.size,
            "tracks" to mapOf("subtitles" to subtitles), "tags" to v.tags?.map { mapOf("name" to it) },
            "cast" to v.cast, "crew" to v.crew, "is_drm_enabled" to v.drm,
            "drm" to mapOf("merchant" to "stand-in", "asset_id" to "asset-${v.id}",
                "widevine" to mapOf("_links" to mapOf("license" to href("$path/license")))).takeIf { v.drm },
            "metadata" to mapOf("content_type" to if (series != null) "episode" else "video", "playlist_name" to parent?.name.takeIf { series == null },
                "series_name" to series?.name, "season_name" to series?.let { parent!!.name },
                "season_number" to series?.let { it.collections!!.indexOf(parent!!.id) + 1 },
                "episode_number" to series?.let { parent!!.videos!!.indexOf(v.id) + 1 }),
            "_links" to mapOf("self" to href(path), "files" to href("$path/files"), "comments" to href("$path/comments")),
            "_embedded" to playState?.let { mapOf("play_state" to it) })
    }

    private fun filesJson(v: Video) = v.formats.map { format ->
        mapOf("quality" to if (format == "mp4") "sd" else "adaptive", "format" to format, "codec" to "h264",
            "_links" to mapOf("source" to href("/media/${v.id}.$format")))
    }

    private fun customerJson(u: Customer) = mapOf("id" to u.id, "name" to u.name, "email" to u.email,
        "subscriptions" to (u.subscriptionDaysLeft?.let { days ->
            listOf(mapOf("product_id" to data.product.id, "status" to if (subscribed(u)) "active" else "expired", "expires_at" to iso(started + days * DAY)))
        } ?: listOfNotNull(mapOf("product_id" to data.product.id, "status" to "active").takeIf { subscribed(u) })),
        "_links" to mapOf("self" to href("/me")))

    /** An account section, a section of the collections and one of the packages, each article a page of the server. */
    private fun helpCenterJson(p: Product): Map<String, Any> {
        fun article(id: Long, title: String) = mapOf("id" to id, "title" to title, "html_url" to "$base/help/articles/$id")
        return mapOf("sections" to listOf(
            mapOf("id" to 1, "name" to "Your ${p.name} account", "articles" to listOf(article(101, "Signing in to ${p.name}"), article(102, "Subscribing to ${p.name}"))),
            mapOf("id" to 2, "name" to "Watching", "articles" to data.collections.map { article(200 + it.id, "What is in ${it.name}") }),
            mapOf("id" to 3, "name" to "Purchases and rentals", "articles" to data.packages.map { article(300 + it.id, "Buying ${it.title}") })))
    }

    private fun purchaseJson(b: Bought): Map<String, Any?> {
        val p = pkg(b)
        val expires = expiry(b)
        return mapOf("id" to p.id, "title" to p.title, "description" to p.description, "thumbnail" to images("packages", p.id),
            "created_at" to iso(purchasedAt(b)), "updated_at" to iso(purchasedAt(b)), "purchased_at" to iso(purchasedAt(b)),
            "expires_at" to expires?.let(::iso), "purchase_type" to if (expires != null) "rental" else "purchase",
            "expires_in_days" to b.rentalDays, "videos_count" to p.videos.size,
            "_links" to mapOf("self" to href("/purchases/${p.id}"), "videos" to href("/purchases/${p.id}/items")))
    }

    private fun commentJson(c: Comment, user: Customer?) = mapOf("id" to c.id, "content" to c.content, "created_at" to day(c.posted),
        "current_user_is_owner" to (user?.id == c.customer),
        "_embedded" to mapOf("customer" to customers.first { it.id == c.customer }.let { mapOf("id" to it.id, "name" to it.name) }),
        "_links" to mapOf("self" to href("/comments/${c.id}")))

    /** A video's file or subtitle (see the routes above); null when there is none. */
    private fun media(segments: List<String>): MockResponse? {
        val name = segments.lastOrNull() ?: return null
        return when {
            segments.size == 2 && segments[0] == "media" -> video(name.substringBefore('.').toLongOrNull() ?: 0)?.takeIf(::onAir)?.let { v ->
                when (name.substringAfter('.')) {
                    !in v.formats -> null
                    "mp4" -> MockResponse().setHeader("Content-Type", "video/mp4").setBody(bytes("clip.mp4"))
                    else -> text("application/vnd.apple.mpegurl",
                        "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=100000,RESOLUTION=64x36,CLOSED-CAPTIONS=NONE\n${v.id}/index.m3u8\n")
                }
            }
            segments.size == 3 && segments[0] == "media" && name == "index.m3u8" -> video(segments[1].toLongOrNull() ?: 0)
                ?.takeIf { "m3u8" in it.formats && onAir(it) }?.let { v ->
                    // A live stream's window is its last three two-second segments (the clip each time, so
                    // each starts a discontinuity); once it ended, its last window with the end tag.
                    val last = v.live?.let { minOf(System.currentTimeMillis() - started, it[1] * 1000) / 2000 } ?: 0
                    val first = maxOf(0, last - 2)
                    text("application/vnd.apple.mpegurl", "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n" +
                            "#EXT-X-MEDIA-SEQUENCE:$first\n#EXT-X-DISCONTINUITY-SEQUENCE:$first\n" +
                            (first..last).joinToString("#EXT-X-DISCONTINUITY\n") { "#EXTINF:2.0,\nclip.ts\n" } +
                            if (v.live != null && liveStatus(v) == "started") "" else "#EXT-X-ENDLIST\n")
                }
            segments.size == 3 && segments[0] == "media" && name == "clip.ts" -> video(segments[1].toLongOrNull() ?: 0)
                ?.let { MockResponse().setHeader("Content-Type", "video/mp2t").setBody(bytes("clip.ts")) }
            segments.size == 4 && segments[2] == "subtitles" -> video(segments[1].toLongOrNull() ?: 0)?.let { v ->
                val language = name.substringBefore('.')
                val cue = "${v.title} (${Locale(language).getDisplayLanguage(Locale.ENGLISH)})"
                when {
                    language !in v.subtitles.orEmpty() -> null
                    name.endsWith(".vtt") -> text("text/vtt", "WEBVTT\n\n00:00:00.000 --> 00:00:02.000\n$cue\n")
                    name.endsWith(".srt") -> text("application/x-subrip", "1\n00:00:00,000 --> 00:00:02,000\n$cue\n")
                    else -> null
                }
            }
            else -> null
        }
    }

    private fun bytes(file: String) = okio.Buffer().write(ApiServer::class.java.getResource("/api/media/$file")!!.readBytes())

    private fun text(type: String, body: String) = MockResponse().setHeader("Content-Type", type).setBody(body)

    private fun page(url: HttpUrl, key: String, all: List<Any>): Map<String, Any> {
        val perPage = url.queryParameter("per_page")?.toIntOrNull()?.coerceIn(1, 100) ?: 5
        val last = maxOf(1, (all.size + perPage - 1) / perPage)
        val number = url.queryParameter("page")?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val items = all.drop((number - 1) * perPage).take(perPage)
        fun link(n: Int) = mapOf("href" to url.newBuilder().host("127.0.0.1").setQueryParameter("page", "$n").build().toString())
        val links = mapOf("self" to link(number), "first" to link(1), "last" to link(last)) +
                listOfNotNull(("prev" to link(number - 1)).takeIf { number > 1 }, ("next" to link(number + 1)).takeIf { number < last })
        return mapOf("count" to items.size, "total" to all.size, "_links" to links, "_embedded" to mapOf(key to items))
    }

    private fun images(kind: String, id: Long) = listOf("small", "medium", "large", "source", "blurred").associateWith { "$base/images/$kind/$id/$it.png" }

    private fun href(path: String) = mapOf("href" to base + path)

    private fun iso(ms: Long): String = ISO_FORMAT.format(Date(ms))

    private fun day(day: String) = "${day}T00:00:00Z"

    private fun ok(body: Any) = MockResponse().setHeader("Content-Type", "application/json").setBody(Gson().toJson(body))

    @Suppress("UNCHECKED_CAST")
    private fun analytics(kind: String, request: RecordedRequest): MockResponse {
        val events = (Gson().fromJson(request.body.readUtf8(), Map::class.java)?.get("events") as? List<Map<String, Any?>>)
            ?: return error(422, "no_events")
        if (events.any { (it["name"] as? String).isNullOrEmpty() }) return error(422, "event_without_name")
        takenEvents += events.map { it + ("kind" to kind) }
        return ok(mapOf("accepted" to events.size)).setResponseCode(202)
    }

    private fun noContent() = MockResponse().setResponseCode(204)

    private fun error(code: Int, error: String) = ok(mapOf("error" to error)).setResponseCode(code)

    private companion object {
        const val HOUR = 3_600_000L
        const val CODE_LIFETIME = 600_000L
        const val CODE_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        const val DAY = 24 * HOUR
        val ISO_FORMAT = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val DAY_FORMAT = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    }
}
