/*
 * Sends each given conversation's trimmed title to the server, one after another in a single
 * coroutine.
 */
package com.ralmeria.leahcim

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/**
 * Sends each conversation's trimmed title to the server, ignoring failures.
 */
internal fun ChatViewModel.backfillTitlesToServer(named: List<Conversation>) {
    viewModelScope.launch {
        // A failure skips only that conversation.
        for (c in named) { try { client.setConversationTitle(c.id, c.title.trim()) } catch (_: Throwable) { /* best-effort */ } }
    }
}
