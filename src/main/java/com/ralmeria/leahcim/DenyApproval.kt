/*
 * Denies one approval request: the server drops it, the card goes from the list and the status
 * says so. busy, set by the caller before launching, is cleared whatever happens.
 */
package com.ralmeria.leahcim

import androidx.compose.runtime.MutableState

internal suspend fun denyApproval(
    client: LeahcimClient,
    request: ApprovalRequest,
    status: MutableState<String>,
    pending: MutableState<List<ApprovalRequest>>,
    busy: MutableState<Boolean>,
) {
    try {
        client.deny(request.id)
        pending.value = pending.value.filterNot { it.id == request.id }
        status.value = "Denied."
    } catch (e: Throwable) {
        status.value = "Couldn't deny: ${e.message}"
    } finally {
        busy.value = false
    }
}
