/*
 * Confirms the pending key by its fingerprint, stores the reply or a confirmation text in msg,
 * then refreshes status.
 */
package com.ralmeria.leahcim

import androidx.compose.runtime.MutableState

internal suspend fun confirmDelegateKey(
    client: LeahcimClient,
    status: DelegateStatus,
    msg: MutableState<String>,
    refresh: suspend () -> Unit,
) {
    // A null reply means the key was confirmed without error.
    val s = client.delegateConfirmKey(status.pendingKeyFingerprint) ?: "Nora's key is confirmed."
    msg.value = s
    refresh()
}
