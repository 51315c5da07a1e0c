package tv.vhx.api

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import io.reactivex.Completable
import io.reactivex.Single
import okhttp3.Authenticator
import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.Route
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url
import tv.vhx.VHXApplication
import tv.vhx.api.models.Customer
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.Product
import tv.vhx.api.models.authentication.ActivationCode
import tv.vhx.api.models.authentication.AuthenticationResponse
import tv.vhx.api.models.authentication.OAuthToken
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.purchase.Purchase
import tv.vhx.api.models.subscription.CustomerWithOAuth
import tv.vhx.api.models.video.Video
import tv.vhx.support.HelpCenterViewModel
import tv.vhx.util.Branded

/** The API client's shared setup: one OkHttp client sending the user's token, Retrofit services over the baseUrl preference. */
object RestClient {

    /** Gson as the API's JSON needs it: ISO dates and polymorphic item pages. */
    @JvmStatic
    fun getBaseGsonBuilder(): GsonBuilder = GsonBuilder()
        .setFieldNamingPolicy(FieldNamingPolicy.IDENTITY)
        .setDateFormat("yyyy-MM-dd'T'HH:mm:ssX")
        .registerTypeHierarchyAdapter(ItemListPage::class.java, CustomJsonDeserializers.ItemListPageDeserializer())

    /** Gets a value each time the server refuses the signed-in user's refresh token. */
    val invalidRefreshTokenLiveData = MutableLiveData<Boolean>()

    /** Sends the signed-in user's access token; on a 401 trades the refresh token for a new one once. */
    val okHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .addInterceptor(Interceptor { chain ->
                val token = VHXApplication.preferences.privateOAuthToken
                chain.proceed(token?.let { chain.request().withToken(it) } ?: chain.request())
            })
            .authenticator(TokenRefresher)
            .build()
    }

    private var retrofit: Retrofit? = null
    private val services = mutableMapOf<Class<*>, Any>()

    /** Forgets the services built for the previous baseUrl. */
    @Synchronized
    fun reset() {
        retrofit = null
        services.clear()
    }

    @Synchronized
    private fun <T : Any> service(type: Class<T>): T = type.cast(services.getOrPut(type) {
        val retrofit = retrofit ?: Retrofit.Builder()
            .baseUrl(baseUrl())
            .client(okHttpClient)
            // Callbacks (LegacyCallback) on the main thread, as Retrofit gives them on a device.
            .callbackExecutor { VHXApplication.uiHandler.post(it) }
            .addConverterFactory(GsonConverterFactory.create(getBaseGsonBuilder().create()))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
            .also { retrofit = it }
        retrofit.create(type)
    })!!

    /** The API's base URL (preference baseUrl), ending in "/". */
    fun baseUrl(): String = VHXApplication.preferences.baseUrl.let { if (it.endsWith("/")) it else "$it/" }

    val apiServices: ApiServices get() = service(ApiServices::class.java)

    fun publicApiService(): PublicApiServices = service(PublicApiServices::class.java)

    fun getLegacyPublicApiServices(): LegacyPublicApiServices = service(LegacyPublicApiServices::class.java)

    /** Signs in with the email and password (or asks for a magic link) in the JSON body. */
    fun authenticate(context: Context, body: RequestBody): Call<AuthenticationResponse> = getLegacyPublicApiServices().authenticate(body)

    private fun Request.withToken(token: OAuthToken) = newBuilder().header("Authorization", "Bearer ${token.accessToken}").build()

    private object TokenRefresher : Authenticator {
        override fun authenticate(route: Route?, response: Response): Request? {
            val preferences = VHXApplication.preferences
            val sent = response.request.header("Authorization") ?: return null
            synchronized(this) {
                val token = preferences.privateOAuthToken ?: return null
                // Another request refreshed the token meanwhile: retry with the new one.
                if (sent != "Bearer ${token.accessToken}") return response.request.withToken(token)
                if (response.priorResponse != null) return null
                val refreshed = token.refreshToken?.let { refreshToken ->
                    val form = FormBody.Builder().add("grant_type", "refresh_token").add("refresh_token", refreshToken)
                        .add("client_id", Branded.clientId).add("client_secret", Branded.clientSecret).build()
                    okHttpClient.newBuilder().authenticator(Authenticator.NONE).build()
                        .newCall(Request.Builder().url(baseUrl() + "oauth/token").post(form).build()).execute()
                        .use { answer -> answer.body?.string()?.takeIf { answer.isSuccessful } }
                        ?.let { getBaseGsonBuilder().create().fromJson(it, OAuthToken::class.java) }
                }
                if (refreshed == null) {
                    invalidRefreshTokenLiveData.postValue(true)
                    return null
                }
                preferences.privateOAuthToken = refreshed
                return response.request.withToken(refreshed)
            }
        }
    }

    /** The signed-in user's API. */
    interface ApiServices {
        @GET("products/{id}") fun product(@Path("id") id: Long): Single<Product>
        @GET("products/{id}/marketing_opt_in") fun marketingOptIn(@Path("id") productId: Long): Single<MarketingOptIn>
        @GET("products/{id}/collections") fun collections(@Path("id") productId: Long, @Query("query") query: String?): Single<ItemListPage<Collection>>
        @GET("products/{id}/videos") fun videos(@Path("id") productId: Long, @Query("query") query: String?): Single<ItemListPage<Item>>
        @GET("collections/{id}") fun collection(@Path("id") id: Long): Single<Collection>
        @GET("collections/{id}/items") fun collectionItems(@Path("id") id: Long, @Query("page") page: Int): Single<ItemListPage<Item>>
        @GET("collections/{id}/resume") fun collectionResume(@Path("id") id: Long): Single<ItemListPage<Video>>
        @GET("videos/{id}") fun video(@Path("id") id: Long): Single<Video>
        @DELETE("comments/{id}") fun deleteComment(@Path("id") id: Long): Call<Unit>
        @POST("comments/{id}/report") fun reportComment(@Path("id") id: Long): Completable
        @GET("me") fun me(): Single<Customer>
        @GET("purchases") fun purchases(@Query("page") page: Int): Single<ItemListPage<Purchase>>
        @GET("purchases/{id}") fun purchase(@Path("id") id: Long): Single<Purchase>
        @GET("purchases/{id}/items") fun purchaseItems(@Path("id") id: Long, @Query("page") page: Int): Single<ItemListPage<Item>>
        @GET("watchlist") fun watchlist(@Query("page") page: Int): Single<ItemListPage<Item>>
        @PUT("watchlist/{type}/{id}") fun addToWatchlist(@Path("type") type: String, @Path("id") id: Long): Completable
        @DELETE("watchlist/{type}/{id}") fun removeFromWatchlist(@Path("type") type: String, @Path("id") id: Long): Completable
        @GET("products/{id}/help_center") fun helpCenter(@Path("id") productId: Long): Single<HelpCenterViewModel.HelpCenter>
    }

    /** The product's default for the marketing opt-in box. */
    class MarketingOptIn(val default: Boolean = false)

    /** Answers that need no signed-in user. */
    interface PublicApiServices {
        @GET("customers/status") fun checkCustomerStatus(@Query("email") email: String): Single<Customer>

        /** A code for a TV to show; the user enters it on the website (TV sign-in). */
        @FormUrlEncoded @POST("oauth/codes")
        fun createActivationCode(@Field("client_id") clientId: String, @Field("client_secret") clientSecret: String): Single<ActivationCode>

        /** 202 while the code waits to be entered, then the token of who entered it. */
        @GET("oauth/codes/{code}")
        fun checkActivationCode(@Path("code") code: String, @Query("client_id") clientId: String, @Query("client_secret") clientSecret: String): Single<retrofit2.Response<OAuthToken>>
    }

    /** The older public API, answered through LegacyCallback. */
    interface LegacyPublicApiServices {
        @GET("accounts/{email}/status") fun checkAccountStatus(@Path("email", encoded = true) email: String?): Call<BrandedLogin>
        @GET("customers/{email}/status") fun checkCustomerStatus(@Path("email", encoded = true) email: String?): Call<Customer>
        @POST("customers") fun createCustomer(@Body purchase: RequestBody): Call<CustomerWithOAuth>
        @POST("customers/billing") fun findCustomerByBilling(@Body purchase: RequestBody): Call<CustomerWithOAuth>
        @POST("authenticate") fun authenticate(@Body authentication: RequestBody): Call<AuthenticationResponse>
        @POST fun checkAuthenticationStatus(@Url url: String, @Body body: RequestBody): Call<OAuthToken>
        @POST fun sendPushToken(@Url url: String, @Body token: Map<String, String>): Call<Unit>
    }
}
