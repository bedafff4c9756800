/*
 * Submits the typed recovery code and shows either the acceptance notice or the returned error
 * text. It then clears the input and refreshes the delegate status.
 */
package com.ralmeria.leahcim

import androidx.compose.runtime.MutableState

internal suspend fun submitRecoveryCode(
    client: LeahcimClient,
    codeInput: MutableState<String>,
    msg: MutableState<String>,
    stState: MutableState<DelegateStatus?>,
) {
    val err = client.delegateRecoveryStart(codeInput.value)
    msg.value = if (err == null) {
        "Accepted. Approvals start in 30 minutes."
    } else err
    codeInput.value = ""
    refresh(client, stState, msg)
}
