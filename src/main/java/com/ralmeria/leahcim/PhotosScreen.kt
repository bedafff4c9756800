/*
 * Generates an image on the ComfyUI server named in the prefs: a prompt, a negative prompt and one
 * of three sizes go to ComfyUIClient.generate, and the returned bytes are decoded and shown with
 * their size as a caption. A spinner replaces the Generate button while a job runs; a failure shows
 * its message in place of the image.
 */
package com.ralmeria.leahcim

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/** SDXL-friendly sizes, the first one picked at start. */
private val photoSizes = listOf(
    SizeOption("Square", 1024, 1024),
    SizeOption("Portrait", 832, 1216),
    SizeOption("Landscape", 1216, 832),
)

/**
 * Every value on the screen is remembered state: generate() writes busy, status, image and
 * caption, and the layout below only reads them, so each change redraws the matching part.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PhotosScreen(prefs: LeahcimPrefs, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    var prompt by remember { mutableStateOf("") }
    var negative by remember { mutableStateOf("") }
    // Starts on Square, 1024x1024; it only ever holds an entry of photoSizes, so the chip check
    // below marks exactly one chip as selected.
    var size by remember { mutableStateOf(photoSizes[0]) }
    var busy by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf("") }
    var image by remember { mutableStateOf<ImageBitmap?>(null) }
    var caption by remember { mutableStateOf("") }

    // Clearing status and image first keeps an earlier error or picture from showing beside the
    // new job's spinner. Setting busy also hides the Generate button, so a second tap can't start
    // an overlapping job.
    fun generate() {
        busy = true
        status = ""
        image = null
        // Copied now so a chip tapped while the job runs doesn't change this job's caption.
        val s = size
        scope.launch {
            try {
                // A new ComfyUIClient is built for each job from prefs.comfyUrl as it stands then,
                // so a server address changed in Settings applies to the next Generate.
                val bytes = ComfyUIClient(prefs.comfyUrl).generate(prompt, negative, s.width, s.height)
                // decodeByteArray gives null for bytes it can't decode as an image; turning that
                // into a ComfyUIException shows a plain message instead of a generic failure.
                val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    ?: throw ComfyUIException("The server's answer isn't an image.")
                image = bmp.asImageBitmap()
                caption = "${s.width}x${s.height}"
            } catch (e: CancellationException) {
                // Rethrown so that leaving the screen, which cancels this scope, ends the job
                // quietly instead of being caught below and reported as a failure.
                throw e
            } catch (e: ComfyUIException) {
                status = e.message ?: "ComfyUI failed."
            } catch (e: Exception) {
                status = "Couldn't generate: ${e.message}"
            } finally {
                // Runs after success, failure and cancellation alike, so the spinner always gives
                // way to the button again.
                busy = false
            }
        }
    }

    Scaffold(
        topBar = { TopAppBar(title = { Text("Photos") }, navigationIcon = { BackButton(onBack) }) },
    ) { pad ->
        Column(
            modifier = Modifier.padding(pad).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            OutlinedTextField(prompt, { prompt = it }, Modifier.fillMaxWidth(), label = { Text("Prompt") })
            OutlinedTextField(negative, { negative = it }, Modifier.fillMaxWidth(), label = { Text("Negative prompt") })
            // Scrolls sideways when the three chips are wider than the screen.
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                for (opt in photoSizes) {
                    FilterChip(
                        selected = opt == size,
                        onClick = { size = opt },
                        label = { Text("${opt.label} ${opt.width}x${opt.height}") },
                    )
                }
            }
            // While a job runs the spinner takes the button's place; otherwise the button is
            // disabled until the prompt holds some non-space text.
            if (busy) CircularProgressIndicator()
            else Button(onClick = { generate() }, Modifier.fillMaxWidth(), enabled = prompt.isNotBlank()) { Text("Generate") }
            if (status.isNotBlank()) Text(status, style = MaterialTheme.typography.bodyMedium)
            // Present only after a successful decode. The caption shows the size copied at the
            // start of that job, e.g. "832x1216" for Portrait, even if another chip was tapped
            // since.
            image?.let {
                Image(it, contentDescription = prompt, modifier = Modifier.fillMaxWidth())
                Text(caption, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}
