/*
 * Drives one image generation against a graph-based server over plain HTTP. generate builds a
 * fixed seven-node workflow graph and posts it to /prompt. It then polls /history for that job's
 * outputs and downloads the first listed image from /view. Every request opens and disconnects its
 * own HttpURLConnection on the IO dispatcher, so the only state kept is baseUrl and calls can
 * overlap. Failures along that chain surface as ComfyUIException, while health turns every error
 * into false.
 */
package com.ralmeria.leahcim

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Tiny client for a local ComfyUI server (no SDK, just HttpURLConnection +
 * the org.json bundled into Android).
 *
 * ComfyUI is graph-based, not prompt-based, so generation is:
 *   1. POST /prompt   — queue the hard-coded txt2img graph with our two
 *                       prompt texts patched into the workflow JSON.
 *   2. GET  /history  — poll until this prompt's outputs appear (every 2 s
 *                       for up to 6 minutes).
 *   3. GET  /view     — download the produced image.
 */
class ComfyUIClient(private val baseUrl: String) {

    // ---- Graph definitions ---------------------------------------------------

    private fun url(path: String) = URL(baseUrl.trimEnd('/') + path)

    /**
     * Example: link("1", 2) yields ["1", 2], output slot 2 of node 1, which node 6 wires into its
     * vae input.
     */
    private fun link(node: String, slot: Int) = JSONArray().put(node).put(slot)

    /** Standard SDXL txt2img graph — RealVisXL V4.0. Node IDs are arbitrary
     *  strings ComfyUI requires as keys; links reference [node, outputSlot]. */
    private fun buildGraph(prompt: String, negative: String, width: Int, height: Int, seed: Long): JSONObject {
        // The keys "1" to "7" must match every link below; renaming a key without updating the
        // links that name it leaves those inputs pointing at a node that is not in the graph.
        val g = JSONObject()
        g.put("1", JSONObject().put("class_type", "CheckpointLoaderSimple")
            .put("inputs", JSONObject().put("ckpt_name", "RealVisXL_V4.0.safetensors")))
        // Nodes 2 and 3 both take slot 1 of the loader as clip and differ only in text; the
        // sampler tells them apart only by which one is wired to positive and which to negative.
        g.put("2", JSONObject().put("class_type", "CLIPTextEncode")
            .put("inputs", JSONObject().put("clip", link("1", 1)).put("text", prompt)))
        g.put("3", JSONObject().put("class_type", "CLIPTextEncode")
            .put("inputs", JSONObject().put("clip", link("1", 1)).put("text", negative)))
        g.put("4", JSONObject().put("class_type", "EmptyLatentImage")
            .put("inputs", JSONObject().put("width", width).put("height", height).put("batch_size", 1)))
        // The sampler joins everything: model from loader slot 0, both encodings, and the empty
        // latent from node 4. Seed is the only per-call value here, so the same prompts and size
        // still give different images.
        g.put("5", JSONObject().put("class_type", "KSampler")
            .put("inputs", JSONObject()
                .put("seed", seed).put("steps", 30).put("cfg", 6.0)
                .put("sampler_name", "dpmpp_2m").put("scheduler", "karras").put("denoise", 1.0)
                .put("model", link("1", 0)).put("positive", link("2", 0))
                .put("negative", link("3", 0)).put("latent_image", link("4", 0))))
        g.put("6", JSONObject().put("class_type", "VAEDecode")
            .put("inputs", JSONObject().put("samples", link("5", 0)).put("vae", link("1", 2))))
        // This is the only output node, so its entry is the one poll finds under outputs; the
        // prefix sets how the saved file name begins on the server.
        g.put("7", JSONObject().put("class_type", "SaveImage")
            .put("inputs", JSONObject().put("images", link("6", 0)).put("filename_prefix", "leahcim")))
        return g
    }

    // ---- HTTP -----------------------------------------------------------------

    private fun readAll(conn: HttpURLConnection, code: Int): String {
        // Non-2xx replies carry their body on errorStream instead of inputStream; a null stream
        // becomes an empty string.
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        return stream?.let { BufferedReader(InputStreamReader(it)).use { r -> r.readText() } } ?: ""
    }

    /** Pull ComfyUI's readable validation message out of an error body, if any. */
    private fun errorHint(text: String): String {
        // Expects a body like {"error":{"message":...}}. A non-JSON body, one with no error
        // object, or a blank message all fall back to the raw text, so the thrown message is never
        // empty of detail.
        return try {
            val err = JSONObject(text).optJSONObject("error")
                ?: return text
            val msg = err.optString("message")
            if (msg.isNullOrBlank()) text else msg
        } catch (_: Exception) { text }
    }

    /** Queue a prompt; ComfyUI echoes a prompt_id we poll on. */
    private fun queue(graph: JSONObject, clientId: String): String {
        val conn = url("/prompt").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.connectTimeout = 10_000
        conn.readTimeout = 30_000
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        // The graph goes under the prompt key beside client_id; of the reply, only prompt_id is
        // read.
        val body = JSONObject().put("prompt", graph).put("client_id", clientId)
        OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
        val code = conn.responseCode
        val text = readAll(conn, code)
        conn.disconnect()
        if (code !in 200..299) throw ComfyUIException("ComfyUI rejected the job ($code): ${errorHint(text)}")
        // A 2xx reply with a missing or blank prompt_id is treated as a failure instead of handing
        // an empty id to poll.
        return JSONObject(text).optString("prompt_id").ifBlank {
            throw ComfyUIException("ComfyUI didn't return a job id.")
        }
    }

    /** Poll /history until this prompt's outputs show up, or time out. */
    private fun poll(promptId: String): ImageRef {
        // Six minutes is 360000 ms. With one request plus a 2 s sleep per pass this allows at most
        // about 180 checks, fewer when requests are slow.
        val deadline = System.currentTimeMillis() + 6 * 60_000L
        while (System.currentTimeMillis() < deadline) {
            val conn = url("/history/$promptId").openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 10_000
            conn.readTimeout = 15_000
            val code = conn.responseCode
            val text = readAll(conn, code)
            conn.disconnect()
            // A non-2xx reply, an empty body or a body without this prompt's key all mean not done
            // yet, and the loop sleeps and retries.
            if (code in 200..299 && !text.isNullOrBlank()) {
                val entry = JSONObject(text).optJSONObject(promptId)
                if (entry != null) {
                    val outputs = entry.optJSONObject("outputs")
                    if (outputs != null) {
                        // The first output node that lists images holds our image.
                        for (key in outputs.keys()) {
                            // Only the first image of the first node that lists any is returned,
                            // and type falls back to output when absent.
                            val imgs = outputs.getJSONObject(key).optJSONArray("images")
                            if (imgs != null && imgs.length() > 0) {
                                val img = imgs.getJSONObject(0)
                                return ImageRef(
                                    img.optString("filename"),
                                    img.optString("subfolder"),
                                    img.optString("type", "output"))
                            }
                        }
                    }
                    // An "error" status means the run failed.
                    val status = entry.optJSONObject("status")
                    // The error status is checked only after no image was found, so a run that
                    // produced an image is returned whatever its status says.
                    if (status?.optString("status_str") == "error") {
                        throw ComfyUIException("ComfyUI hit an error while generating (check the ComfyUI console).")
                    }
                }
            }
            // This blocking sleep, like the blocking HTTP calls, is why generate runs on
            // Dispatchers.IO.
            Thread.sleep(2_000)
        }
        throw ComfyUIException("Timed out waiting for the image (over 6 minutes).")
    }

    private data class ImageRef(val filename: String, val subfolder: String, val type: String)

    /** Download a finished image's raw bytes via /view. */
    private fun fetch(ref: ImageRef): ByteArray {
        /**
         * Each query value is form-encoded so spaces or & in a name cannot break the query string;
         * an empty subfolder is sent as an empty parameter.
         */
        fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
        val path = "/view?filename=${enc(ref.filename)}&subfolder=${enc(ref.subfolder)}&type=${enc(ref.type)}"
        val conn = url(path).openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = 10_000
        conn.readTimeout = 30_000
        val code = conn.responseCode
        /**
         * On a non-2xx reply the body is never read; only the status code goes into the message.
         */
        if (code !in 200..299) {
            conn.disconnect()
            throw ComfyUIException("Couldn't download the finished image ($code).")
        }
        val bytes = conn.inputStream.use { it.readBytes() }
        conn.disconnect()
        return bytes
    }

    // ---- Public API -------------------------------------------------------------

    /** True if the server answers /system_stats with a 2xx code; false on any failure. */
    suspend fun health(): Boolean = withContext(Dispatchers.IO) {
        // Any exception, such as a refused connection or a timeout, yields false; the short
        // timeouts keep a status check from hanging long.
        try {
            val conn = url("/system_stats").openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 5_000
            conn.readTimeout = 8_000
            val ok = conn.responseCode in 200..299
            conn.disconnect()
            ok
        } catch (_: Exception) { false }
    }

    /** Full round trip: queue → poll → download. Returns the image bytes.
     *  Blocks (on an IO thread) for the generation duration — call from a
     *  coroutine. */
    suspend fun generate(prompt: String, negative: String, width: Int, height: Int): ByteArray =
        withContext(Dispatchers.IO) {
            // A fresh random id per call, so two generations never send the same client_id.
            val clientId = UUID.randomUUID().toString()
            // The seed is drawn from 1 up to but excluding 9000000000000000 and is passed only to
            // the sampler node.
            val seed = kotlin.random.Random.nextLong(1, 9_000_000_000_000_000)
            val graph = buildGraph(prompt, negative, width, height, seed)
            // The order is fixed: poll needs the id that queue returns, and fetch needs the file
            // reference that poll returns. A ComfyUIException from any step reaches the caller.
            val promptId = queue(graph, clientId)
            val ref = poll(promptId)
            fetch(ref)
        }
}
