package com.ralmeria.leahcim

import android.app.Application
import android.net.Uri

/**
 * Reads a Uri's raw bytes via the application ContentResolver.
 */
internal fun ChatViewModel.readUriBytes(uri: Uri): ByteArray? =
    try { getApplication<Application>().contentResolver.openInputStream(uri)?.use { it.readBytes() } } catch (_: Exception) { null }
