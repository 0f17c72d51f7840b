package de.wellalio.ipracc

import android.app.Application

/**
 * Application start: starts KeyService, then runs ClientProcess.ensureConfig once per process.
 */
class IPrAccApp : Application() {
    override fun onCreate() {
        super.onCreate()
        KeyService.start()
        ClientProcess.ensureConfig(this)
    }
}
