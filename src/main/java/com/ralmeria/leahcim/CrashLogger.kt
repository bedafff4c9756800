/*
 * Installs a process-wide uncaught-exception handler that writes one plain-text crash report into
 * Downloads through MediaStore and then passes the crash on to the handler set before. Only the
 * application context is captured, so no activity is held by the handler. The report holds the
 * time, thread name, build and device details, then the full stack trace.
 */
package com.ralmeria.leahcim

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import java.io.PrintWriter
import java.io.StringWriter

/**
 * Writes the final uncaught-exception stack trace to the shared Downloads
 * folder, then hands off to the previous handler.
 *
 * Every crash leaves a timestamped file in the device's Downloads:
 *   leahcim_crash_<epochMillis>.txt
 *
 * Writes through MediaStore on Android 10+. Crashes on pre-10 devices are
 * still chained to the previous handler but not persisted.
 */
object CrashLogger {

    fun install(context: Context) {
        val app = context.applicationContext
        // Captured before being replaced; if it is null the crash is only logged and no other
        // handler runs.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                writeCrash(app, thread, throwable)
            } catch (_: Throwable) {
                // Never let the logger itself mask the original crash.
            }
            // Runs after the write and outside the try, so the previous handler is still called
            // when logging failed.
            previous?.uncaughtException(thread, throwable)
        }
    }

    private fun writeCrash(context: Context, thread: Thread, t: Throwable) {
        // MediaStore.Downloads and RELATIVE_PATH exist only from API 29, so older devices return
        // before any report is built.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        val sw = StringWriter()
        PrintWriter(sw).use { pw -> t.printStackTrace(pw) }
        val body = buildString {
            appendLine("Leahcim crash")
            appendLine("epochMillis: ${System.currentTimeMillis()}")
            appendLine("thread: ${thread.name}")
            appendLine("version: ${BuildConfig.VERSION_CODE} / ${BuildConfig.VERSION_NAME}")
            appendLine("device: ${Build.MANUFACTURER} ${Build.MODEL} (Android ${Build.VERSION.RELEASE})")
            appendLine()
            append(sw.toString())
        }
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, "leahcim_crash_${System.currentTimeMillis()}.txt")
            put(MediaStore.Downloads.MIME_TYPE, "text/plain")
            put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
        }
        // If the insert returns null the report is dropped, but the handler still chains on to the
        // previous one.
        val uri = context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: return
        context.contentResolver.openOutputStream(uri)?.use { out ->
            out.write(body.toByteArray(Charsets.UTF_8))
        }
    }
}
