package com.ralmeria.leahcim

/**
 * One action waiting for the user's approval.
 */
data class ApprovalRequest(
    val id: String,
    val nonce: String,
    val kind: String,
    val summary: String,
    val detail: String,
    val expiresAt: Double,
)
