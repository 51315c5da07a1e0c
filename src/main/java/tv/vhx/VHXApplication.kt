package tv.vhx

import android.app.Application

class VHXApplication : Application()
