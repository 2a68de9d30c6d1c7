package com.zaltalin.app.data

import android.content.Context
import org.json.JSONObject
import java.io.File

/**
 * Keeps the report of an uncaught crash in the app's storage and sends it to the backend on a
 * later start, deleting it once the backend accepts it.
 */
object CrashReporter {
    private const val FILE = "crash_report.txt"

    private fun file(context: Context) = File(context.applicationContext.filesDir, FILE)

    /** Records each uncaught exception, then hands it on to the handler that was there before. */
    fun install(context: Context) {
        val report = file(context)
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            runCatching {
                report.appendText("${System.currentTimeMillis()} thread ${thread.name}\n${e.stackTraceToString()}\n")
            }
            previous?.uncaughtException(thread, e)
        }
    }

    /** Sends a kept report off the main thread; it stays on the device until the backend takes it. */
    fun uploadPending(context: Context) {
        val report = file(context)
        if (!report.exists()) return
        Thread {
            runCatching {
                ApiClient().postJson("/crash/report", JSONObject().put("report", report.readText())).use { resp ->
                    if (resp.code == 200) report.delete()
                }
            }
        }.start()
    }
}
