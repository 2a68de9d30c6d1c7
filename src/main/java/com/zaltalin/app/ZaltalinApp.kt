package com.zaltalin.app

import android.app.Application
import com.zaltalin.app.data.CrashReporter

class ZaltalinApp : Application() {
    override fun onCreate() {
        // The handler is installed before the upload, so a crash during the upload is caught and
        // recorded too.
        super.onCreate()
        // Global uncaught-exception handler.
        CrashReporter.install(this)
        // Upload any pending crash report.
        CrashReporter.uploadPending(this)
    }
}
