/*
 * The recorders' rules with fed audio: push-to-talk keeps takes of 300 ms or more as WAV, the open
 * mic cuts a segment after trailing quiet, drops a blip and barges in only on a loud onset.
 */
package com.ralmeria.leahcim

import android.os.Looper
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class RecorderTest {
    private fun waitFor(done: () -> Boolean) {
        val end = System.nanoTime() + 10_000_000_000
        while (!done()) { check(System.nanoTime() < end); shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
    }

    @Test
    fun pushToTalkKeepsTakesOf300msAsWav() {
        val ptt = PttRecorder()
        fun take(bytes: Int): ByteArray? {
            val mic = FedMic(*IntArray(4) { 1000 }, limit = bytes).also { it.then = null }
            ShadowAudioRecord.setSource(mic)
            ptt.start()
            waitFor { mic.ended }
            return ptt.stopAndGetWav()
        }
        assertNull(take(9599))
        val wav = ByteBuffer.wrap(take(9600)!!).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals(44 + 9600, wav.capacity())
        fun tag(at: Int) = String(wav.array(), at, 4, Charsets.US_ASCII)
        assertEquals(listOf("RIFF", "WAVE", "fmt ", "data"), listOf(tag(0), tag(8), tag(12), tag(36)))
        assertEquals(listOf(36 + 9600, 16, 16000, 32000, 9600), listOf(wav.getInt(4), wav.getInt(16), wav.getInt(24), wav.getInt(28), wav.getInt(40)))
        assertEquals(listOf(1, 1, 2, 16), listOf(20, 22, 32, 34).map { wav.getShort(it).toInt() })
        assertArrayEquals(shortArrayOf(1000, -1000, 1000), ShortArray(3) { wav.getShort(44 + 2 * it) })
    }

    @Test
    fun openMicCutsAfterQuietDropsBlipsAndBargesInOnlyOnLoudOnset() {
        val quiet = IntArray(90)
        val talkOver = 3 + 10 + 90 + 2 + 2 + 90 // frames read before she starts speaking
        val mic = FedMic(
            0, 0, 0, *IntArray(10) { 3000 }, *quiet,          // an utterance, cut after 9 s of quiet
            0, 0, 3000, 3000, *quiet,                         // a 200 ms blip: dropped
            3000, 0, 800, 800, 0, 950, 850, 0,                // while she speaks: no onset
            950, 950, 2000, 2000, 2000, *quiet,               // two loud frames barge in
            pace = 1,
        )
        ShadowAudioRecord.setSource(mic)
        val heard = mutableListOf<String>()
        var bargeIns = 0
        val speaking = { mic.reads > talkOver }
        val rec = OpenMicRecorder()
        rec.start(CoroutineScope(Dispatchers.Default), { "${(it.size - 44) / 3200} frames" }, { heard += it },
            speaking, speaking, { bargeIns++ })
        waitFor { mic.drained }
        waitFor { heard.size >= 2 }
        rec.stop()
        assertEquals(listOf("102 frames", "96 frames"), heard)
        assertEquals(1, bargeIns)

        // A stop and a quick start while the old capture waits in a read leave one capture running.
        val readers = java.util.concurrent.ConcurrentHashMap.newKeySet<Thread>()
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(b: ByteArray, off: Int, size: Int, blocking: Boolean): Int {
                readers += Thread.currentThread(); Thread.sleep(100); return size
            }
        })
        val again = OpenMicRecorder()
        fun listen() = again.start(CoroutineScope(Dispatchers.Default), { "" }, {}, { false }, { false }, {})
        listen()
        waitFor { readers.size == 1 }
        again.stop(); listen()
        waitFor { readers.size == 2 }
        Thread.sleep(400)
        assertEquals(1, readers.count { it.isAlive })
        again.stop()
    }
}
