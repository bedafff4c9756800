package com.ralmeria.leahcim

import android.app.Application
import android.net.Uri

/**
 * Encodes a single pending-image Uri into a (base64, mimeType) pair via [encodeImageForUpload].
 */
internal fun ChatViewModel.encodeImage(uri: Uri): Pair<String, String>? =
    encodeImageForUpload(getApplication<Application>(), uri)
