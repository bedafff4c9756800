/*
 * Holds a conversation's id and title; restricted defaults to false.
 */
package com.ralmeria.leahcim

data class Conversation(val id: String, val title: String, val restricted: Boolean = false)
