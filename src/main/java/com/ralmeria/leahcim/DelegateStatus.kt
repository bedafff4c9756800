package com.ralmeria.leahcim

/** The delegate's state as the server reports it on /delegate/status. */
data class DelegateStatus(
    val active: Boolean,
    val secondsLeft: Int,
    val recoveryWaitLeft: Int,
    val recoveryPending: Boolean,
    val codeSet: Boolean,
    val keyRegistered: Boolean,
    val pendingKeyFingerprint: String,
    val recoveryFingerprint: String = "",
    val recoveryAgeSec: Int = 0,
)
