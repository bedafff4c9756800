/*
 * Immutable value holding a name, a size and an mtime.
 */
package com.ralmeria.leahcim

data class RemoteFile(
    val name: String,
    val size: Long,
    val mtime: Long,
)
