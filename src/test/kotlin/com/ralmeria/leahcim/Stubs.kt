/*
 * Starts the stand-in servers from stubs/ once per test run, on free loopback ports, and talks to
 * their /_stub/ control endpoints. Tests point LeahcimPrefs at them.
 */
package com.ralmeria.leahcim

import androidx.lifecycle.ViewModelProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import org.json.JSONObject

object Stubs {
    private fun freePort() = ServerSocket(0).use { it.localPort }

    private val running = HashMap<String, Process>()

    /** (Re)starts a stand-in with fresh state and returns its URL. */
    private fun start(script: String, vararg args: String): String {
        running.remove(script)?.destroy()
        val port = freePort()
        val p = ProcessBuilder(listOf("python3", File("stubs/$script").absolutePath, "--port", "$port") + args)
            .redirectErrorStream(true).start()
        val line = p.inputStream.bufferedReader().readLine()
        check(line?.contains("listening") == true) { "$script did not start: $line" }
        Thread { p.inputStream.copyTo(java.io.OutputStream.nullOutputStream()) }.apply { isDaemon = true }.start()
        running[script] = p
        return "http://127.0.0.1:$port"
    }

    init {
        Runtime.getRuntime().addShutdownHook(Thread { running.values.forEach { it.destroy() } })
    }

    /** The backend's URL; call [freshBackend] first. */
    lateinit var backend: String
        private set

    /** A new backend stand-in with empty state, e.g. in each test's setup. */
    fun freshBackend(vararg args: String): String =
        start("leahcim_backend.py", "--reply-delay", "0.3", *args).also { backend = it }

    fun freshComfy(): String = start("comfyui.py", "--delay", "0.2")

    /** Stops a stand-in, so the app meets a dead server. */
    fun stop(script: String = "leahcim_backend.py") { running.remove(script)?.destroy() }

    /** GET or POST (with [body]) a control endpoint of the backend. */
    fun call(path: String, body: JSONObject? = null): JSONObject {
        val c = URL(backend + path).openConnection() as HttpURLConnection
        if (body != null) {
            c.requestMethod = "POST"; c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val text = (if (c.responseCode < 400) c.inputStream else c.errorStream).bufferedReader().readText()
        return JSONObject(text)
    }
}

/**
 * Robolectric makes an Application per test, but AndroidViewModelFactory keeps the first in a
 * static: forget it, or an earlier test's Application (and settings) reach ChatViewModel.
 */
fun forgetOldApplication() {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
}
