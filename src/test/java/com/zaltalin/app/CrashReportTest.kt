package com.zaltalin.app

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.zaltalin.app.data.CrashReporter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Crash reports: kept on the device when the app crashes, sent to the backend on the next start. */
@RunWith(RobolectricTestRunner::class)
class CrashReportTest {
    @get:Rule val backend = Backend()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val report get() = File(app.filesDir, "crash_report.txt")

    @Test
    fun crashIsKeptAndHandedOn() {
        // The handler ZaltalinApp.onCreate installed; the one it hands on to here (none, or an earlier
        // test app's) does not rethrow.
        val appHandler = Thread.getDefaultUncaughtExceptionHandler()!!
        appHandler.uncaughtException(Thread.currentThread(), RuntimeException("boom"))
        assertTrue("boom" in report.readText())
        val handedOn = mutableListOf<Throwable>()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn += e }
        try {
            CrashReporter.install(app)
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), RuntimeException("bang"))
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(appHandler)
        }
        assertEquals("bang", handedOn.single().message)
        assertTrue(report.readText().let { "boom" in it && "bang" in it })
    }

    @Test
    fun reportIsSentOnNextStartAndKeptUntilAccepted() {
        report.writeText("1 thread main\njava.lang.RuntimeException: boom\n")
        backend.on("POST /crash/report", "", 500)
        nextStartUpload()
        assertTrue(report.exists())
        backend.on("POST /crash/report", """{"ok":true}""")
        nextStartUpload()
        assertFalse(report.exists())
        val sent = backend.requests("POST /crash/report").map { it.json().getString("report") }
        assertEquals(2, sent.size)
        assertTrue(sent.all { "RuntimeException: boom" in it })
    }

    /** The upload of the next start, waited for: it runs on a thread of its own. */
    private fun nextStartUpload() {
        val before = Thread.getAllStackTraces().keys
        CrashReporter.uploadPending(app)
        (Thread.getAllStackTraces().keys - before).forEach { it.join(10_000) }
    }
}
