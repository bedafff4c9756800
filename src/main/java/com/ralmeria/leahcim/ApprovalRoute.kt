/*
 * Keeps at most one pending approval id from an intent's extras, plus a flag asking for an
 * immediate prompt, in process-wide volatile fields. A later offer overwrites both. takeApproveNow
 * consumes only the flag, so wanted() stays true until clear() resets everything.
 */
package com.ralmeria.leahcim

import android.content.Intent

/**
 * Carries a pending approval id from an incoming intent to whoever
 * handles it later, along with whether it should be prompted right away.
 */
object ApprovalRoute {
    @Volatile
    private var pendingId: String? = null

    @Volatile
    private var promptNow: Boolean = false

    /**
     * Records the intent's approval payload, if it carries a non-blank
     * `approval_id` extra.
     */
    fun offer(intent: Intent?) {
        val id = intent?.getStringExtra("approval_id")?.takeIf { it.isNotBlank() } ?: return
        pendingId = id
        promptNow = intent.getBooleanExtra("approve_now", false)
    }

    fun wanted(): Boolean = pendingId != null

    /** Returns the pending id once when an immediate prompt was requested, otherwise null. */
    fun takeApproveNow(): String? {
        val id = pendingId
        val now = promptNow
        // Resetting the flag makes repeat calls return null while the id stays pending.
        promptNow = false
        return if (now) id else null
    }

    fun clear() {
        pendingId = null
        promptNow = false
    }
}
