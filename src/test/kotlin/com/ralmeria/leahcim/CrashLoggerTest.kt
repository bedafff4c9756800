/*
 * A crash on any thread leaves its report in Downloads: the Application class installs the
 * logger as the process starts (the Downloads provider is the stand-in from stubs/).
 */
package com.ralmeria.leahcim

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CrashLoggerTest {
    @Test
    fun crashWritesItsReport() {
        val downloads = DownloadsProvider.install()
        Thread({ throw IllegalStateException("engine on fire") }, "worker").apply { start(); join() }
        // Earlier tests' Application objects chained their loggers too: each writes the same report.
        val report = downloads.dir.listFiles()!!.first()
        assertTrue(report.name, report.name.matches(Regex("leahcim_crash_\\d+\\.txt")))
        val text = report.readText()
        assertTrue(text, text.startsWith("Leahcim crash") && "thread: worker" in text && "IllegalStateException: engine on fire" in text)
    }
}
