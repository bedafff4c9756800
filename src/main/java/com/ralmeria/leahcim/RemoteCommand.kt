package com.ralmeria.leahcim

/** A command received from a remote device. */
data class RemoteCommand(
    val id: String,
    val action: String,
    val message: String,
    val fromDevice: String,
    val expiresAt: Double,
)
