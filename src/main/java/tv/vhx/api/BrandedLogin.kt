package tv.vhx.api

/** The public API's answer when an email has an account for the brand. */
class BrandedLogin(val email: String? = null)
