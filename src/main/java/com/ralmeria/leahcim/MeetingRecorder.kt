/*
 * Records long takes (meetings) from the microphone to AAC .m4a files in the app's "recordings"
 * folder, named meeting_yyyy-MM-dd_HH-mm-ss.m4a, and lists and deletes them for RecordingsScreen.
 * A take too short to hold any audio makes MediaRecorder.stop throw; that file is deleted. Also
 * holds formatFileSize, shared by the recordings and files screens.
 */
package com.ralmeria.leahcim

import android.content.Context
import android.media.MediaRecorder
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MeetingRecorder(private val context: Context) {
    private val dir = File(context.getExternalFilesDir(null) ?: context.filesDir, "recordings")
    private var recorder: MediaRecorder? = null
    private var file: File? = null
    private val _recording = mutableStateOf(false)

    /** True while a take is being written. */
    val recording: State<Boolean> = _recording

    /** Starts a new take; does nothing while one is running. The caller holds RECORD_AUDIO. */
    fun start() {
        if (recorder != null) return
        dir.mkdirs()
        val out = File(dir, "meeting_${SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(Date())}.m4a")
        val r = MediaRecorder(context)
        try {
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setAudioSamplingRate(44_100)
            r.setAudioEncodingBitRate(96_000)
            r.setOutputFile(out.absolutePath)
            r.prepare()
            r.start()
        } catch (_: Exception) {
            // No usable mic (or it is busy): nothing is recorded and the button stays in record.
            r.release()
            out.delete()
            return
        }
        recorder = r
        file = out
        _recording.value = true
    }

    /** Ends the take and saves it; a take with no audio in it is deleted instead. */
    fun stop() {
        val r = recorder ?: return
        try {
            r.stop()
        } catch (_: RuntimeException) {
            file?.delete()
        } finally {
            r.release()
            recorder = null
            file = null
            _recording.value = false
        }
    }

    /** Saved takes, newest first (the names sort by start time). */
    fun listRecordings(): List<File> =
        dir.listFiles { f -> f.isFile && f.name.startsWith("meeting_") && f.name.endsWith(".m4a") }
            ?.sortedByDescending { it.name } ?: emptyList()

    fun delete(file: File) {
        file.delete()
    }
}

/** Byte count for people: 512 -> "512 B", 1536 -> "1.5 KB", 2411724 -> "2.3 MB". */
fun formatFileSize(bytes: Long): String = when {
    bytes < 1024 -> "$bytes B"
    bytes < 1024 * 1024 -> String.format(Locale.US, "%.1f KB", bytes / 1024.0)
    bytes < 1024L * 1024 * 1024 -> String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024))
    else -> String.format(Locale.US, "%.1f GB", bytes / (1024.0 * 1024 * 1024))
}
