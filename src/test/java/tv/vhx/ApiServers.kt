package tv.vhx

import stubs.api.ApiServer

/** Starts the API server stand-in (stubs/api) on 127.0.0.1 and points the app at it (preference baseUrl). */
fun startApiServer(): ApiServer = ApiServer().start().also { VHXApplication.preferences.baseUrl = it.url }
