/*
 * The rules under the chat: how a reply splits into bubbles, how a picked picture is shrunk for
 * upload, and what ChatStore reads from missing or broken files and keeps of a reply.
 */
package com.ralmeria.leahcim

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatRulesTest {
    private val ctx = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun repliesSplitIntoBubblesAtBlankLines() {
        assertEquals(listOf("a", "b c", "d"), splitIntoBubbles("a\n\n b c\n \t\n\n\nd\n"))
        assertEquals(listOf("one\ntwo"), splitIntoBubbles("one\ntwo"))
        assertEquals(listOf(" \n\n "), splitIntoBubbles(" \n\n "))
    }

    /** The (width, height) of the JPEG that [w] x [h] becomes for upload. */
    private fun uploadedSize(w: Int, h: Int): Pair<Int, Int> {
        val f = File(ctx.cacheDir, "${w}x$h.png")
        f.outputStream().use { Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val (b64, type) = encodeImageForUpload(ctx, Uri.fromFile(f))!!
        val jpeg = Base64.decode(b64, Base64.NO_WRAP)
        assertEquals("image/jpeg", type)
        assertTrue(jpeg[0] == 0xFF.toByte() && jpeg[1] == 0xD8.toByte())   // a JPEG, whatever came in
        val b = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        return b.width to b.height
    }

    @Test
    fun picturesGoUpAsJpegCappedAt1568KeepingTheirShape() {
        assertEquals(1568 to 784, uploadedSize(3200, 1600))   // sampled down, then scaled
        assertEquals(784 to 1568, uploadedSize(1000, 2000))
        assertEquals(640 to 480, uploadedSize(640, 480))      // small ones keep their size
        assertNull(encodeImageForUpload(ctx, Uri.fromFile(File(ctx.cacheDir, "gone.png"))))
    }

    @Test
    fun chatStoreReadsMissingOrBrokenFilesAsEmpty() {
        val store = ChatStore(ctx)
        fun empty() = assertEquals(Triple(0, 0, 0), Triple(store.loadIndex().size, store.loadMessages("x").size, store.loadDeleted().size))
        empty()
        val dir = File(ctx.filesDir, "chats")
        listOf("index.json", "msgs_x.json", "deleted.json").forEach { File(dir, it).writeText("{not json") }
        empty()
        File(dir, "index.json").writeText("""[{"id":"7"}]""")
        assertEquals(listOf(Conversation("7", "Chat 7")), store.loadIndex())
        // A reply keeps its link to the message it answers.
        val asked = ChatMessage(sender = Sender.USER, text = "hi")
        val chat = listOf(asked, ChatMessage(sender = Sender.ASSISTANT, text = "hello", replyTo = asked.id))
        store.saveMessages("x", chat)
        assertEquals(chat, store.loadMessages("x"))
    }
}
