/*
 * Names the app's screens for analytics. Each constant carries the string that is sent, which is
 * always the constant's own name in lowercase.
 */
package tv.vhx.api.analytics

/** The screens platform events name, with the value sent for each. */
enum class Screen(val value: String) {
    /**
     * NONE stands for no screen, yet it is still sent, as the string none.
     */
    NONE("none"),
    ACCOUNT_CREATION("account_creation"),
    ACTIVATION("activation"),
    BROWSE("browse"),
    COLLECTION_DETAIL("collection_detail"),
    CONTINUE_WATCHING("continue_watching"),
    LOGIN("login"),
    LOGIN_EMAIL_INPUT("login_email_input"),
    LOGIN_SUCCESSFUL("login_successful"),
    MY_LIST("my_list"),
    PLAN_SELECTION("plan_selection"),
    PURCHASES("purchases"),
    RENEWAL_GATE("renewal_gate"),
    RETRY_REGISTRATION("retry_registration"),
    ROADBLOCK("roadblock"),
    SEARCH("search"),
    SETTINGS_PLAYBACK("settings_playback"),
    VIDEO_DETAIL("video_detail"),
    WELCOME_GATE("welcome_gate")
}
