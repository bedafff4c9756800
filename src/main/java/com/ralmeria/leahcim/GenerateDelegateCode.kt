/*
 * Asks the client for a new delegate code and shows it, or reports refusal on null.
 */
package com.ralmeria.leahcim

import androidx.compose.runtime.MutableState

suspend fun generateDelegateCode(
    client: LeahcimClient,
    msg: MutableState<String>,
    shownCode: MutableState<String?>,
    st: MutableState<DelegateStatus?>,
) {
    val code = client.delegateNewCode()
    if (code == null) {
        msg.value = "Refused. Log in as the admin under Account."
    } else {
        shownCode.value = code
    }
    // Runs after either branch.
    refresh(client, st, msg)
}
