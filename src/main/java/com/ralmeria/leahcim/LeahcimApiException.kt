package com.ralmeria.leahcim

/** A refusal or error answer from the Leahcim backend, with a readable message. */
class LeahcimApiException(message: String) : Exception(message)
