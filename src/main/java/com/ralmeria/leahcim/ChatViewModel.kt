/*
 * The chat's view model: the messages of the open conversation (persisted in ChatStore), sending
 * through /send + /stream with the /chat fallback, the conversation list, the connection lock and
 * the signed-in account. Below it, the helpers it uses: turning a picked image into a base64 JPEG
 * sized for upload, and splitting reply text into chat bubbles. The image path reads the bytes once, probes the dimensions, decodes at a power-of-two
 * sample, scales the long edge to the cap, then compresses. Any failure returns null instead of
 * throwing.
 */
package com.ralmeria.leahcim

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.Snapshot
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

import java.io.ByteArrayOutputStream
import kotlin.math.max

class ChatViewModel(app: Application) : AndroidViewModel(app) {
    val prefs = LeahcimPrefs(app)
    val client = LeahcimClient(prefs)
    private val store = ChatStore(app)

    private val current = mutableStateOf(store.loadIndex().firstOrNull()?.id ?: newLocalId())
    val conversationId: State<String> = current
    val conversations = mutableStateListOf<Conversation>()
    val messages = mutableStateListOf<ChatMessage>().apply { addAll(store.loadMessages(current.value)) }

    // Replies still awaited: each message gets its own, and isSending holds while any is pending.
    private var pending by mutableIntStateOf(0)
    val isSending get() = pending > 0
    val connection = mutableStateOf(ConnectionState.UNKNOWN)
    val unlocked = mutableStateOf(false)
    val currentUser: MutableState<AccountUser?> = mutableStateOf(client.currentUser())
    val accountsConfigured = mutableStateOf(false)

    private val jobs = mutableListOf<Job>()
    // Replies that the stream delivers, by message id; an event may arrive before its waiter.
    private val waiting = HashMap<String, CompletableDeferred<JSONObject>>()
    private val arrived = HashMap<String, JSONObject>()
    private var stream: Job? = null
    private var streamOpened = CompletableDeferred<Unit>()

    init {
        // Every change of the open conversation's messages is written to its file.
        viewModelScope.launch {
            snapshotFlow { current.value to messages.toList() }
                .collect { (id, list) -> withContext(Dispatchers.IO) { store.saveMessages(id, list) } }
        }
        viewModelScope.launch {
            connection.value = if (client.checkHealth()) ConnectionState.ONLINE else ConnectionState.OFFLINE
            accountsConfigured.value = client.accountsConfigured
        }
    }

    private fun newLocalId() = UUID.randomUUID().toString()

    // --- Chat ---

    /** Shows [text] at once and sends it; the reply's bubbles follow, or a system line on failure. */
    fun send(text: String, images: List<Uri> = emptyList(), onReply: (String) -> Unit = {}) {
        messages.add(ChatMessage(sender = Sender.USER, text = text))
        nameAfterFirstMessage(text)
        launchExchange(text, images, onReply)
    }

    /** Replaces the edited message and everything after it, then sends it again. */
    fun resendEdited(id: String, text: String, onReply: (String) -> Unit) {
        val i = messages.indexOfFirst { it.id == id }
        if (i < 0) return
        jobs.forEach { it.cancel() }
        messages.removeRange(i, messages.size)
        messages.add(ChatMessage(id = id, sender = Sender.USER, text = text))
        launchExchange(text, emptyList(), onReply)
    }

    /** Asks the server to stop this conversation's work and ends the waits for its replies. */
    fun stop() {
        jobs.forEach { it.cancel() }
        val id = current.value
        viewModelScope.launch { client.stopChat(id) }
    }

    private fun launchExchange(text: String, images: List<Uri>, onReply: (String) -> Unit) {
        jobs.removeAll { !it.isActive }
        jobs += viewModelScope.launch {
            try {
                onReply(exchange(text, images))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                messages.add(ChatMessage(sender = Sender.SYSTEM, text = "Couldn't reach Leahcim: ${e.message}"))
            }
        }
    }

    /** Gets the reply to the message already shown and adds it as one bubble per paragraph. */
    private suspend fun exchange(text: String, images: List<Uri>): String {
        pending++
        try {
            val id = current.value
            val reply = try {
                val encoded = withContext(Dispatchers.IO) { encodeImages(images) }
                ensureStream()
                awaitStreamed(client.sendAsync(text, id, images = encoded))
            } catch (e: LeahcimApiException) {
                if (e.message != "no_send_endpoint" && e.message != "no_stream_endpoint") throw e
                val one = images.firstOrNull()?.let { withContext(Dispatchers.IO) { encodeImage(it) } }
                client.sendChat(text, id, one?.first, one?.second).answer
            }
            connection.value = ConnectionState.ONLINE
            val bubbles = splitIntoBubbles(reply).map { ChatMessage(sender = Sender.ASSISTANT, text = it) }
            // A reply to a chat the user has left goes to that chat's file.
            if (id == current.value) messages.addAll(bubbles) else store.saveMessages(id, store.loadMessages(id) + bubbles)
            return reply
        } catch (e: Exception) {
            if (e !is CancellationException && e !is LeahcimApiException) connection.value = ConnectionState.OFFLINE
            throw e
        } finally {
            pending--
        }
    }

    /** Waits for the stream's event for [messageId]: its answer, or its error as an exception. */
    private suspend fun awaitStreamed(messageId: String): String {
        val d = CompletableDeferred<JSONObject>()
        synchronized(waiting) { arrived.remove(messageId)?.let { d.complete(it) } ?: waiting.put(messageId, d) }
        val ev = try { d.await() } finally { synchronized(waiting) { waiting.remove(messageId) } }
        return when (ev.optString("type")) {
            "reply" -> ev.optString("answer")
            "stopped" -> throw CancellationException("stopped")
            else -> throw LeahcimApiException(ev.optString("detail", "Server error"))
        }
    }

    /** Opens the event stream once; it stays open and hands each event to its waiter. */
    private suspend fun ensureStream() {
        if (stream?.isActive != true) {
            val opened = CompletableDeferred<Unit>().also { streamOpened = it }
            stream = viewModelScope.launch {
                try {
                    client.openStream(onOpen = { opened.complete(Unit) }) { ev ->
                        val id = ev.optString("message_id")
                        synchronized(waiting) { waiting[id]?.complete(ev) ?: arrived.put(id, ev) }
                    }
                    throw LeahcimApiException("The stream closed.")
                } catch (e: Exception) {
                    opened.completeExceptionally(e)
                    if (e !is CancellationException) connection.value = ConnectionState.OFFLINE
                    synchronized(waiting) { waiting.values.forEach { it.completeExceptionally(e) } }
                }
            }
        }
        streamOpened.await()   // a send made while the stream is opening waits for it too
        connection.value = ConnectionState.ONLINE
    }

    // --- Conversations ---

    /** Server list minus the ids deleted here, merged with the local index; titles named here go up. */
    fun refreshConversations() {
        viewModelScope.launch {
            val server = runCatching { client.listConversations() }.getOrDefault(emptyList())
            // Read after the server answered, so a chat deleted meanwhile stays deleted.
            val local = store.loadIndex()
            val deleted = store.loadDeleted()
            val merged = (local + server.filter { s -> local.none { it.id == s.id } }).filter { it.id !in deleted }
            backfillTitlesToServer(local.filter { l -> server.any { it.id == l.id && it.title != l.title } })
            store.saveIndex(merged)
            conversations.clear(); conversations.addAll(merged)
        }
    }

    fun newConversation() {
        viewModelScope.launch {
            val c = runCatching { client.createConversation() }.getOrElse { Conversation(newLocalId(), "New chat") }
            store.saveIndex(listOf(c) + store.loadIndex())
            openConversation(c.id)
        }
    }

    fun openConversation(id: String) {
        val index = store.loadIndex()
        index.firstOrNull { it.id == id }?.let { c -> store.saveIndex(listOf(c) + (index - c)) }
        Snapshot.withMutableSnapshot {
            current.value = id
            messages.clear(); messages.addAll(store.loadMessages(id))
        }
        refreshConversations()
    }

    fun deleteConversation(id: String) {
        store.deleteChat(id)
        store.saveDeleted(store.loadDeleted() + id)
        val rest = store.loadIndex().filter { it.id != id }
        store.saveIndex(rest)
        conversations.removeAll { it.id == id }
        if (id == current.value) openConversation(rest.firstOrNull()?.id ?: newLocalId())
    }

    /** Copies the server's chats into ChatStore. */
    fun importFromServer(onResult: (String) -> Unit) {
        viewModelScope.launch {
            try {
                val chats = client.fetchExport()
                val index = store.loadIndex()
                chats.forEach { store.saveMessages(it.id, it.messages) }
                store.saveIndex(index + chats.filter { c -> index.none { it.id == c.id } }.map { Conversation(it.id, it.title) })
                if (chats.any { it.id == current.value }) openConversation(current.value) else refreshConversations()
                onResult("Imported ${chats.size} chats.")
            } catch (e: Exception) {
                onResult(if (e.message == "no_export_endpoint") "This server can't export chats." else "Couldn't import: ${e.message}")
            }
        }
    }

    /**
     * A chat not yet in the index enters it, and one still named by default takes the start of its
     * first message as its title.
     */
    private fun nameAfterFirstMessage(text: String) {
        val id = current.value
        val index = store.loadIndex()
        val old = index.firstOrNull { it.id == id }
        if (old != null && (messages.size != 1 || !old.title.startsWith("Chat ") && old.title != "New chat" && old.title != "Untitled Conversation")) return
        val named = Conversation(id, text.lines().first().take(40), old?.restricted ?: false)
        store.saveIndex(listOf(named) + index.filter { it.id != id })
    }

    // --- Connection lock ---

    suspend fun unlock(passphrase: String): Boolean =
        client.unlock(passphrase).also { unlocked.value = it }

    suspend fun setPassword(passphrase: String): Boolean =
        client.setPassword(passphrase).also { unlocked.value = it }

    fun lock() {
        client.relock()
        unlocked.value = false
    }

    // --- Accounts ---

    /** Logs in, or creates the admin while the server has no accounts. Throws with a message. */
    suspend fun login(user: String, pass: String) {
        val bootstrapping = !accountsConfigured.value
        val u = if (bootstrapping) client.bootstrapAdmin(user, pass) else client.login(user, pass)
        currentUser.value = u ?: throw LeahcimApiException(
            if (bootstrapping) "Couldn't create the admin account." else "Wrong username or password.")
        accountsConfigured.value = true
    }

    fun logout() {
        client.logout()
        currentUser.value = null
    }

    // --- Files ---

    /** Uploads [file]; the server's answer is shown in the chat and handed to [onSpeak]. */
    fun sendFileToLeahcim(
        file: File, kind: String, filename: String,
        onSpeak: (String) -> Unit, onDone: () -> Unit, onFailure: () -> Unit,
    ) {
        viewModelScope.launch {
            try {
                val bytes = withContext(Dispatchers.IO) { file.readBytes() }
                val answer = client.uploadFile(bytes, kind, filename)
                messages.add(ChatMessage(sender = Sender.ASSISTANT, text = answer))
                onSpeak(answer)
                onDone()
            } catch (e: Exception) {
                messages.add(ChatMessage(sender = Sender.SYSTEM, text = "Couldn't send $filename: ${e.message}"))
                onFailure()
            }
        }
    }

    // --- Voice ---

    val ground = Ground()

    /** What the voice screens talk to: speech in, a chat turn, speech out. */
    inner class Ground {
        suspend fun transcribeAudio(wav: ByteArray): String = client.transcribe(wav)

        /** Sends [text] like a typed message and returns the reply. */
        suspend fun sendVoice(text: String): String {
            messages.add(ChatMessage(sender = Sender.USER, text = text))
            nameAfterFirstMessage(text)
            return exchange(text, emptyList())
        }

        /** The server's spoken audio for [text], or null to let the device speak it. */
        suspend fun synthesizeSpeech(text: String): ByteArray? =
            runCatching { client.synthesizeSpeech(text) }.getOrNull()
    }
}

// ---------------------------------------------------------------------------
// Image helper
// ---------------------------------------------------------------------------
// Decode + downscale a picked image to JPEG, capped at [maxDim] px on the
// longest side, then return base64 + mime type.
internal fun encodeImageForUpload(
    context: Context,
    uri: Uri,
    maxDim: Int = 1568,
    quality: Int = 85
): Pair<String, String>? {
    return try {
        val resolver = context.contentResolver
        // A null stream returns null early. The whole file is kept in memory so it can be decoded
        // twice.
        val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: return null

        // Sample down with inSampleSize if the source is huge, before the
        // precise scale below.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        var sample = 1
        // With 6000x4000 and maxDim 1568 the limit is 3136: 6000 exceeds it, so sample becomes 2,
        // and 3000 fits, so the decode is 3000x2000.
        while (bounds.outWidth / sample > maxDim * 2 || bounds.outHeight / sample > maxDim * 2) {
            sample *= 2
        }
        val decodeOpts = BitmapFactory.Options().apply { inSampleSize = sample }
        val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, decodeOpts) ?: return null

        // Final precise scale to maxDim on the long edge.
        val longEdge = max(bmp.width, bmp.height).toFloat()
        val scaled = if (longEdge > maxDim) {
            // One ratio for both sides keeps the aspect: 3000x2000 gives k≈0.523 and 1568x1045.
            // coerceAtLeast stops a very thin image from reaching zero.
            val k = maxDim / longEdge
            val w = (bmp.width * k).toInt().coerceAtLeast(1)
            val h = (bmp.height * k).toInt().coerceAtLeast(1)
            Bitmap.createScaledBitmap(bmp, w, h, true)
        } else bmp

        val out = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, quality, out)
        // NO_WRAP keeps the base64 free of line breaks. The mime type is always JPEG, whatever the
        // source format was.
        Pair(Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP), "image/jpeg")
    } catch (_: Exception) {
        null
    }
}

// ---------------------------------------------------------------------------
// Bubble splitter
// ---------------------------------------------------------------------------
// Split on blank-line breaks so each part renders as its own chat bubble.
// Falls back to the whole text if no non-empty part remains.
internal fun splitIntoBubbles(text: String): List<String> =
    text.split(Regex("\\n\\s*\\n"))
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .ifEmpty { listOf(text) }
