package com.ralmeria.leahcim

/** Reachability of a server. */
enum class ConnectionState { UNKNOWN, ONLINE, OFFLINE }
