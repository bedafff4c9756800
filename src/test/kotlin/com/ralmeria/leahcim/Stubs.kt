/*
 * Starts the stand-in servers from stubs/ once per test run, on free loopback ports, and talks to
 * their /_stub/ control endpoints. Tests point LeahcimPrefs at them.
 */
package com.ralmeria.leahcim

import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import org.json.JSONObject

object Stubs {
    private fun freePort() = ServerSocket(0).use { it.localPort }

    private fun start(script: String, vararg args: String): Int {
        val port = freePort()
        val p = ProcessBuilder(listOf("python3", File("stubs/$script").absolutePath, "--port", "$port") + args)
            .redirectErrorStream(true).start()
        val line = p.inputStream.bufferedReader().readLine()
        check(line?.contains("listening") == true) { "$script did not start: $line" }
        Thread { p.inputStream.copyTo(java.io.OutputStream.nullOutputStream()) }.apply { isDaemon = true }.start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        return port
    }

    val backend: String by lazy { "http://127.0.0.1:" + start("leahcim_backend.py", "--reply-delay", "0.5") }
    val comfy: String by lazy { "http://127.0.0.1:" + start("comfyui.py", "--delay", "0.2") }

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
