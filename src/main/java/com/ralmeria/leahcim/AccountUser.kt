package com.ralmeria.leahcim

/** A server account. Usernames are unique, so the username is the account's id. */
data class AccountUser(val username: String, val role: String) {
    val id: String get() = username
}
