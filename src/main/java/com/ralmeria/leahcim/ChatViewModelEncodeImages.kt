package com.ralmeria.leahcim

import android.app.Application
import android.net.Uri

/**
 * Encodes every pending image Uri in a send via [encodeImageForUpload]; images that fail to
 * encode are dropped.
 */
internal fun ChatViewModel.encodeImages(uris: List<Uri>): List<Pair<String, String>> =
    uris.mapNotNull { encodeImageForUpload(getApplication<Application>(), it) }
