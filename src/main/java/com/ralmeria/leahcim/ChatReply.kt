package com.ralmeria.leahcim

/** The agent's reply. */
data class ChatReply(
    val answer: String,
    val conversationId: String,
    val status: String,
)
