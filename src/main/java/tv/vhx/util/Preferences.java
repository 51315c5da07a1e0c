/*
 * Wraps one private SharedPreferences file in typed getters and setters for session data,
 * subscription progress, playback choices and QA overrides. Strings go through putString, where
 * null removes the key, so a null value and a missing key read the same. Objects are turned into
 * JSON with Gson by putObject and read back by getObject. signOut clears only the keys in
 * SESSION_KEYS, so the pending purchase, previous email, failure reason and device ids outlive it.
 * Writes use apply(), so later reads see them at once while the disk write happens in the
 * background.
 */
package tv.vhx.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.List;
import java.util.UUID;

import com.valrebex.player.core.Subtitle;
import com.valrebex.player.core.TextTrack;

import tv.vhx.R;
import tv.vhx.api.models.Customer;
import tv.vhx.api.models.authentication.AuthenticationResponse;
import tv.vhx.api.models.authentication.OAuthToken;
import tv.vhx.api.models.subscription.SubscriptionUser;
import tv.vhx.inapp.PurchaseData;

/**
 * The app's settings and the signed-in user's session, kept in SharedPreferences. Objects are
 * stored as JSON.
 */
public class Preferences {

    /**
     * Values are found by this file name, so changing it leaves the old settings behind and starts
     * from empty.
     */
    private static final String FILE_NAME = "vhx_preferences";

    /**
     * These strings are the names stored on disk; renaming one loses the value already saved under
     * the old name.
     */
    private static final String OAUTH_TOKEN = "oauth_token";
    private static final String USER_ID = "user_id";
    private static final String PENDING_USER_ID = "pending_user_id";
    private static final String USER_EMAIL = "user_email";
    private static final String USER_NAME = "user_name";
    private static final String USER_DETAILS = "user_details";
    private static final String CUSTOMER = "customer";
    /**
     * The pending subscription user and purchase data are left out of SESSION_KEYS, so they
     * survive signOut.
     */
    private static final String PENDING_SUBSCRIPTION_USER = "pending_subscription_user";
    private static final String PENDING_PURCHASE_DATA = "pending_subscription_purchase_data";
    /**
     * Written by signOut from USER_EMAIL just before the session keys are cleared.
     */
    private static final String PREVIOUS_EMAIL = "previous_email";
    private static final String STATUS_URL = "status_url";
    private static final String FAIL_SUBSCRIPTION = "subscription_failure_reason";
    private static final String SUBSCRIPTION_STEP = "subscription_step";
    private static final String SUBSCRIPTION_EMAIL = "subscription_email";
    private static final String SUBSCRIPTION_NAME = "subscription_name";
    private static final String BROWSING_ENABLED = "browsing_enabled";
    private static final String BASE_URL = "base_url";
    private static final String MARKETING_OPT_IN_DEFAULT = "marketing_opt_in_default";
    private static final String SIGN_UP_EVEN_WITH_SUBSCRIPTION = "sign_up_even_with_subscription";
    private static final String AUTOPLAY = "autoplay";
    private static final String CONTINUOUS_PLAYBACK = "continuous_playback";
    private static final String LOOP_VIDEOS = "loop_videos";
    private static final String FORCE_ENABLE_ANALYTICS = "force_enable_analytics";
    private static final String INVALID_TOKEN_TEST = "invalid_token_test";
    private static final String RECEIVE_NOTIFICATIONS = "receive_notifications";
    private static final String PUSH_SERVICE_URL = "push_service_url";
    private static final String DEVICE_ID = "device_id";
    private static final String RANDOM_DEVICE_ID = "random_device_id";
    private static final String DATABASE_NAME = "database_name";
    private static final String FORCE_HAS_PASSWORD = "force_has_password";
    private static final String FORCE_SIGN_IN_ONLY = "force_sign_in_only";
    private static final String FORCE_HIDE_WELCOME_GATE = "force_hide_welcome_gate";
    /**
     * The video id is appended to this prefix, so each video has its own key, for example
     * text_track_42.
     */
    private static final String TEXT_TRACK_PREFIX = "text_track_";

    /** What the user owns or did in this session: forgotten on sign-out. */
    private static final String[] SESSION_KEYS = {OAUTH_TOKEN, USER_ID, PENDING_USER_ID,
            USER_EMAIL, USER_NAME, USER_DETAILS, CUSTOMER, STATUS_URL, SUBSCRIPTION_STEP, SUBSCRIPTION_EMAIL,
            SUBSCRIPTION_NAME};

    private final SharedPreferences sharedPreferences;
    private final String defaultBaseUrl;
    /**
     * Dates are written and read as ISO-8601 with a zone offset; a stored date in another form
     * fails to parse on read.
     */
    private final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssX").create();

    public Preferences(Context context) {
        // MODE_PRIVATE lets only this app read the file.
        sharedPreferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        // Read once here, so getBaseUrl falls back to the resource value taken when this object
        // was built.
        defaultBaseUrl = context.getString(R.string.api_base_url);
    }

    private String getString(String key) {
        return sharedPreferences.getString(key, null);
    }

    private void putString(String key, String value) {
        // Null removes the key instead of storing it, so contains() turns false, which isLoggedIn
        // relies on.
        if (value == null) {
            sharedPreferences.edit().remove(key).apply();
        } else {
            sharedPreferences.edit().putString(key, value).apply();
        }
    }

    private boolean getBoolean(String key, boolean defaultValue) {
        return sharedPreferences.getBoolean(key, defaultValue);
    }

    private void putBoolean(String key, boolean value) {
        sharedPreferences.edit().putBoolean(key, value).apply();
    }

    /**
     * Three states: null when the key was never written, else the stored boolean. The false
     * default is never returned because contains is checked first.
     */
    private Boolean getForced(String key) {
        return sharedPreferences.contains(key) ? sharedPreferences.getBoolean(key, false) : null;
    }

    private <T> T getObject(String key, Class<T> type) {
        String json = getString(key);
        // A missing key gives null without calling Gson; stored text that is not valid JSON for
        // the type makes fromJson throw to the caller.
        return json == null ? null : gson.fromJson(json, type);
    }

    private void putObject(String key, Object value) {
        // Null goes on to putString and removes the key.
        putString(key, value == null ? null : gson.toJson(value));
    }

    public OAuthToken getPrivateOAuthToken() {
        return getObject(OAUTH_TOKEN, OAuthToken.class);
    }

    public void setPrivateOAuthToken(OAuthToken token) {
        putObject(OAUTH_TOKEN, token);
    }

    /**
     * Signed in means the token key exists; the token is neither parsed nor checked for expiry.
     */
    public boolean isLoggedIn() {
        return sharedPreferences.contains(OAUTH_TOKEN);
    }

    /** Forgets the signed-in user; the email stays as the previous one. */
    public void signOut() {
        // Read first, so the address can be kept under PREVIOUS_EMAIL once USER_EMAIL is removed.
        String email = getUserEmail();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        for (String key : SESSION_KEYS) {
            editor.remove(key);
        }
        // With no email, any earlier PREVIOUS_EMAIL stays as it was.
        if (email != null) {
            editor.putString(PREVIOUS_EMAIL, email);
        }
        // The removals and the put are applied in one edit, so readers see the whole sign-out
        // together.
        editor.apply();
    }

    public String getUserId() {
        return getString(USER_ID);
    }

    public void setUserId(String userId) {
        putString(USER_ID, userId);
    }

    /**
     * Gives the literal "none" when no user id is stored, for callers that need a string that is
     * not null.
     */
    public String getUserIdOrNone() {
        String userId = getUserId();
        return userId == null ? "none" : userId;
    }

    public AuthenticationResponse.User getUserDetails() {
        return getObject(USER_DETAILS, AuthenticationResponse.User.class);
    }

    public void setUserDetails(AuthenticationResponse.User user) {
        putObject(USER_DETAILS, user);
    }

    /** The customer as last looked up, with their subscriptions. */
    public Customer getCustomer() {
        return getObject(CUSTOMER, Customer.class);
    }

    public void setCustomer(Customer customer) {
        putObject(CUSTOMER, customer);
    }

    /** Who was subscribing when a store purchase was sent and not yet answered. */
    public SubscriptionUser getPendingSubscriptionUser() {
        return getObject(PENDING_SUBSCRIPTION_USER, SubscriptionUser.class);
    }

    public void setPendingSubscriptionUser(SubscriptionUser user) {
        putObject(PENDING_SUBSCRIPTION_USER, user);
    }

    /** A store purchase not yet registered with the server: kept over sign-out until it is. */
    public PurchaseData getPendingSubscriptionPurchaseData() {
        // Null when no purchase is pending; otherwise Gson rebuilds it from the stored JSON.
        return getObject(PENDING_PURCHASE_DATA, PurchaseData.class);
    }

    public void setPendingSubscriptionPurchaseData(PurchaseData purchaseData) {
        putObject(PENDING_PURCHASE_DATA, purchaseData);
    }

    public String getPendingUserId() {
        return getString(PENDING_USER_ID);
    }

    public void setPendingUserId(String userId) {
        putString(PENDING_USER_ID, userId);
    }

    public String getUserEmail() {
        return getString(USER_EMAIL);
    }

    /**
     * Unlike getUserEmail(), gives defaultValue instead of null when no email is stored.
     */
    public String getUserEmail(String defaultValue) {
        return sharedPreferences.getString(USER_EMAIL, defaultValue);
    }

    public void setUserEmail(String email) {
        putString(USER_EMAIL, email);
    }

    public String getUserName() {
        return getString(USER_NAME);
    }

    public void setUserName(String name) {
        putString(USER_NAME, name);
    }

    public String getPreviousEmail() {
        return getString(PREVIOUS_EMAIL);
    }

    public String getStatusUrl() {
        return getString(STATUS_URL);
    }

    public void setStatusUrl(String statusUrl) {
        putString(STATUS_URL, statusUrl);
    }

    /**
     * Not a session key, so a failure reason survives signOut until it is set to null.
     */
    public String getFailSubscription() {
        return getString(FAIL_SUBSCRIPTION);
    }

    public void setFailSubscription(String reason) {
        putString(FAIL_SUBSCRIPTION, reason);
    }

    /**
     * Cleared by signOut along with the subscription email and name.
     */
    public String getSubscriptionStep() {
        return getString(SUBSCRIPTION_STEP);
    }

    public void setSubscriptionStep(String step) {
        putString(SUBSCRIPTION_STEP, step);
    }

    public String getSubscriptionEmail() {
        return getString(SUBSCRIPTION_EMAIL);
    }

    public void setSubscriptionEmail(String email) {
        putString(SUBSCRIPTION_EMAIL, email);
    }

    public String getSubscriptionName() {
        return getString(SUBSCRIPTION_NAME);
    }

    public void setSubscriptionName(String name) {
        putString(SUBSCRIPTION_NAME, name);
    }

    public boolean isBrowsingEnabled() {
        return getBoolean(BROWSING_ENABLED, false);
    }

    public void setBrowsingEnabled(boolean enabled) {
        putBoolean(BROWSING_ENABLED, enabled);
    }

    /**
     * Gives the resource default until a URL is stored; setBaseUrl(null) removes the key and
     * brings the default back.
     */
    public String getBaseUrl() {
        return sharedPreferences.getString(BASE_URL, defaultBaseUrl);
    }

    public void setBaseUrl(String baseUrl) {
        putString(BASE_URL, baseUrl);
    }

    public boolean getMarketingOptInDefault() {
        return getBoolean(MARKETING_OPT_IN_DEFAULT, false);
    }

    public void setMarketingOptInDefault(boolean optIn) {
        putBoolean(MARKETING_OPT_IN_DEFAULT, optIn);
    }

    public void setContinuousPlayback(boolean continuousPlayback) {
        putBoolean(CONTINUOUS_PLAYBACK, continuousPlayback);
    }

    /** Whether a finished video starts again from its beginning (TV settings). */
    public boolean getLoopVideos() {
        return getBoolean(LOOP_VIDEOS, false);
    }

    public void setLoopVideos(boolean loopVideos) {
        putBoolean(LOOP_VIDEOS, loopVideos);
    }

    /** Overrides Branded.enableAnalyticsTools (QA settings). */
    public void forceEnableAnalytics(boolean enable) {
        // A forced false is stored too, so getForcedEnableAnalytics returns FALSE rather than null
        // and still overrides the brand flag.
        putBoolean(FORCE_ENABLE_ANALYTICS, enable);
    }

    public Boolean getForcedEnableAnalytics() {
        return getForced(FORCE_ENABLE_ANALYTICS);
    }

    /** Set while QA has the stored access token spoiled, to try the token refresh. */
    public boolean isInvalidTokenTest() {
        return getBoolean(INVALID_TOKEN_TEST, false);
    }

    public void setInvalidTokenTest(boolean invalid) {
        putBoolean(INVALID_TOKEN_TEST, invalid);
    }

    public boolean getSignUpEvenWithSubscription() {
        return getBoolean(SIGN_UP_EVEN_WITH_SUBSCRIPTION, false);
    }

    public void setSignUpEvenWithSubscription(boolean signUp) {
        putBoolean(SIGN_UP_EVEN_WITH_SUBSCRIPTION, signUp);
    }

    public boolean getAutoplay() {
        // Defaults to true when never set, as do continuous playback and notifications; the other
        // booleans here default to false.
        return getBoolean(AUTOPLAY, true);
    }

    public boolean getContinuousPlayback() {
        return getBoolean(CONTINUOUS_PLAYBACK, true);
    }

    /**
     * The text track to show for a video: the one the user chose for it while it is still one of
     * allowedSubtitles, none if they turned subtitles off, else the recommended track (or none).
     */
    public String getTextTrackId(long videoId, List<Subtitle> allowedSubtitles, TextTrack recommendedTextTrack) {
        String chosen = getString(TEXT_TRACK_PREFIX + videoId);
        // An empty stored string marks subtitles off, as written by setTextTrackId(null), and wins
        // before the allowed list is looked at.
        if (chosen != null && chosen.isEmpty()) {
            return null;
        }
        // For example, a stored "12" with allowed ids 5 and 12 returns "12"; with only 5 allowed,
        // or a null list, it falls to the recommended track.
        if (chosen != null && allowedSubtitles != null) {
            for (Subtitle subtitle : allowedSubtitles) {
                // Compared as text, because the choice is stored as a string.
                if (chosen.equals(String.valueOf(subtitle.getId()))) {
                    return chosen;
                }
            }
        }
        // With no valid choice and no recommended track, the result is null and no subtitle is
        // shown.
        return recommendedTextTrack != null ? recommendedTextTrack.getId() : null;
    }

    /** Keeps the user's text track for a video; null keeps subtitles off for it. */
    public void setTextTrackId(long videoId, String id) {
        // Null becomes an empty string instead of removing the key, so "off" differs from "never
        // chosen", which falls to the recommended track.
        putString(TEXT_TRACK_PREFIX + videoId, id == null ? "" : id);
    }

    public boolean getReceiveNotifications() {
        return getBoolean(RECEIVE_NOTIFICATIONS, true);
    }

    /** Where push tokens go: the push service, or its stand-in on this machine in runs and tests. */
    public String getPushServiceUrl() {
        // This default is used until a URL is stored; setPushServiceUrl(null) removes the key and
        // brings the default back.
        return sharedPreferences.getString(PUSH_SERVICE_URL, "https://push-service.example/api/subscriptions");
    }

    public void setPushServiceUrl(String pushServiceUrl) {
        putString(PUSH_SERVICE_URL, pushServiceUrl);
    }

    public String getDeviceId() {
        return getString(DEVICE_ID);
    }

    public void setDeviceId(String deviceId) {
        putString(DEVICE_ID, deviceId);
    }

    /** A random id made once and kept, for when the device gives none. */
    public String getRandomDeviceId() {
        // Made on the first call and kept from then on; the key is not in SESSION_KEYS, so the
        // same id survives signOut.
        String id = getString(RANDOM_DEVICE_ID);
        if (id == null) {
            id = UUID.randomUUID().toString();
            putString(RANDOM_DEVICE_ID, id);
        }
        return id;
    }

    public String getDatabaseName() {
        return getString(DATABASE_NAME);
    }

    public void setDatabaseName(String name) {
        putString(DATABASE_NAME, name);
    }

    /** Overrides Branded.hasPassword (QA settings). */
    public void forceHasPassword(boolean hasPassword) {
        putBoolean(FORCE_HAS_PASSWORD, hasPassword);
    }

    public Boolean getForcedHasPassword() {
        // Null until forceHasPassword has been called once; after that the stored value overrides
        // Branded.hasPassword.
        return getForced(FORCE_HAS_PASSWORD);
    }

    /** Overrides Branded.signInOnly (QA settings). */
    public void forceIsSignInOnly(boolean signInOnly) {
        putBoolean(FORCE_SIGN_IN_ONLY, signInOnly);
    }

    public Boolean getForcedSignInOnly() {
        // Null until forceIsSignInOnly is called; Branded.signInOnly uses the resource flag while
        // it is null.
        return getForced(FORCE_SIGN_IN_ONLY);
    }

    /** Overrides Branded.hideWelcomeGate (QA settings). */
    public void forceHideWelcomeGate(boolean hide) {
        putBoolean(FORCE_HIDE_WELCOME_GATE, hide);
    }

    public Boolean getForcedHideWelcomeGate() {
        // Null until forceHideWelcomeGate is called; a stored false also overrides the brand flag.
        return getForced(FORCE_HIDE_WELCOME_GATE);
    }
}
