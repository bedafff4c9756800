package com.ralmeria.leahcim

/** A ComfyUI generation failure with a human-readable message. */
class ComfyUIException(message: String) : Exception(message)
