package com.selvinex.guardian

import android.app.Application

/**
 * Application class: attaches [SessionController] to the application context
 * when the process starts.
 */
class SelviNexApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Application.onCreate runs before any service starts, so push-started processes also get
        // the controller attached.
        SessionController.attach(this)
    }
}
