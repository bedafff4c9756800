/*
 * The application class: installs the crash logger as the process starts, before any screen or
 * service runs.
 */
package com.ralmeria.leahcim

import android.app.Application

class LeahcimApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        CrashLogger.install(this)
    }
}
