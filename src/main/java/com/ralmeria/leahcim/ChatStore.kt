/*
 * Stores conversations as JSON files under filesDir/chats: an index array of id/title/restricted
 * objects, one msgs_<id>.json per conversation, and a deleted.json array of ids. Each load parses
 * a whole file and each save rewrites it whole, so callers pass complete lists and the last save
 * wins. Missing or unparsable files read as empty.
 */
package com.ralmeria.leahcim

import android.content.Context
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Local, file-based persistence for the conversation list, each conversation's messages and
 * the ids of deleted conversations. Read failures fall back to empty results and write
 * failures are ignored.
 */
class ChatStore(context: Context) {
    /**
     * mkdirs runs once at construction; if it fails, later reads and writes throw and land in
     * their catch branches.
     */
    private val dir = File(context.filesDir, "chats").apply { mkdirs() }
    private val indexFile = File(dir, "index.json")
    // Ids of deleted chats, kept in their own file next to index.json.
    private val deletedFile = File(dir, "deleted.json")

    fun loadIndex(): List<Conversation> = try {
        if (!indexFile.exists()) { emptyList() } else {
            val arr = JSONArray(indexFile.readText())
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // A missing title becomes "Chat <id>" and a missing restricted flag becomes false;
                // a missing id throws, which makes the whole index load as empty.
                Conversation(o.getString("id"), o.optString("title", "Chat ${o.getString("id")}"), o.optBoolean("restricted", false))
            }.distinctBy { it.id }   // keep only the first entry per id
        }
    } catch (_: Exception) { emptyList() }

    fun saveIndex(sessions: List<Conversation>) = try {
        val arr = JSONArray().also { a -> sessions.forEach { a.put(JSONObject().put("id", it.id).put("title", it.title).put("restricted", it.restricted)) } }
        indexFile.writeText(arr.toString())
    } catch (_: Exception) { /* best-effort */ }

    fun loadMessages(id: String): MutableList<ChatMessage> = try {
        val f = File(dir, "msgs_$id.json")
        if (!f.exists()) { mutableListOf() } else {
            val arr = JSONArray(f.readText())
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // A message without an id gets a new random UUID on every load until it is saved.
                // A sender that is not a Sender constant becomes SYSTEM.
                ChatMessage(o.optString("id", UUID.randomUUID().toString()), runCatching { Sender.valueOf(o.optString("sender", "SYSTEM")) }.getOrDefault(Sender.SYSTEM), o.optString("text", ""), o.optString("replyTo").ifEmpty { null })
            }.toMutableList()
        }
    } catch (_: Exception) { mutableListOf() }

    fun saveMessages(id: String, msgs: List<ChatMessage>) = try {
        // The sender is written by enum name, which loadMessages reads back with Sender.valueOf.
        val arr = JSONArray().also { a -> msgs.forEach { a.put(JSONObject().put("id", it.id).put("sender", it.sender.name).put("text", it.text).put("replyTo", it.replyTo)) } }
        File(dir, "msgs_$id.json").writeText(arr.toString())
    } catch (_: Exception) { /* best-effort */ }

    /**
     * This deletes only the messages file; the index and the deleted-id set are unchanged.
     */
    fun deleteChat(id: String) { try { File(dir, "msgs_$id.json").delete() } catch (_: Exception) {} }

    /** Ids the user deleted. */
    fun loadDeleted(): MutableSet<String> = try {
        if (!deletedFile.exists()) { mutableSetOf() } else {
            val arr = JSONArray(deletedFile.readText())
            (0 until arr.length()).map { arr.getString(it) }.toMutableSet()
        }
    } catch (_: Exception) { mutableSetOf() }

    fun saveDeleted(ids: Set<String>) = try {
        val arr = JSONArray().also { a -> ids.forEach { a.put(it) } }
        deletedFile.writeText(arr.toString())
    } catch (_: Exception) { /* best-effort */ }
}
