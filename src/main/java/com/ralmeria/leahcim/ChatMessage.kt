package com.ralmeria.leahcim

import java.util.UUID

/**
 * One message in a conversation. `id` defaults to a random UUID;
 * `replyTo` optionally refers to another message.
 */
data class ChatMessage(
    val id: String = UUID.randomUUID().toString(),
    val sender: Sender,
    val text: String,
    val replyTo: String? = null,
)
