package tv.vhx.api.analytics

/** The platform events the app sends, with the name sent for each. */
enum class PlatformEventType(val value: String) {
    SCREEN("screen"),
    ACCOUNT_CREATED("account_created"),
    AUTHENTICATION("authentication"),
    BROWSE("browse"),
    COMMUNICATIONS_CONFIRMATION_OPT_OUT("communications_confirmation_opt_out"),
    COMMUNICATIONS_CONFIRMATION_VIEW("communications_confirmation_view"),
    CONVERSION("conversion"),
    PURCHASE_STARTED("purchase_started"),
    REGISTRATION_COMPLETED("registration_completed"),
    SIGN_IN("sign_in"),
    SIGN_UP("sign_up"),
    SIGN_UP_STARTED("sign_up_started"),
    SUBSCRIBE_TAPPED("subscribe_tapped");

    /**
     * The screen an event always happens on, or null when the caller's screen is used: purchase
     * steps happen on the renewal gate for a signed-in user and on plan selection otherwise.
     */
    fun fixedScreen(isLoggedIn: Boolean): Screen? = when (this) {
        SUBSCRIBE_TAPPED, PURCHASE_STARTED, CONVERSION -> if (isLoggedIn) Screen.RENEWAL_GATE else Screen.PLAN_SELECTION
        ACCOUNT_CREATED, REGISTRATION_COMPLETED, COMMUNICATIONS_CONFIRMATION_VIEW,
        COMMUNICATIONS_CONFIRMATION_OPT_OUT -> Screen.ACCOUNT_CREATION
        AUTHENTICATION -> Screen.ACTIVATION
        else -> null
    }
}
