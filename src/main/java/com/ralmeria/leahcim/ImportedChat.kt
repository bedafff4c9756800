package com.ralmeria.leahcim

/** One chat from the server's bulk export. */
data class ImportedChat(val id: String, val title: String, val messages: List<ChatMessage>)
