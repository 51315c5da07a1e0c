package tv.vhx.util

/** A screen told when the user signs in or out. */
interface AuthenticationObserver {
    /**
     * isAuthenticated is the new state: true after sign-in, false after sign-out.
     */
    fun onAuthenticateStateChanged(isAuthenticated: Boolean)
}
