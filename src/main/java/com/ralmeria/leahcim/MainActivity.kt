/*
 * The launcher activity. It creates the chat view model, the voice engine and the push-to-talk
 * recorder, hands every intent (an approval notification's among them) to ApprovalRoute, starts
 * the watcher service and shows LeahcimApp.
 */
package com.ralmeria.leahcim

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.mutableIntStateOf
import androidx.fragment.app.FragmentActivity

class MainActivity : FragmentActivity() {
    private val vm: ChatViewModel by viewModels()
    private val ptt = PttRecorder()
    private lateinit var voice: VoiceEngine
    // Bumped on each new intent, so LeahcimApp looks at ApprovalRoute again.
    private val routed = mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ApprovalRoute.offer(intent)
        voice = VoiceEngine(this).also { it.init() }
        if (vm.prefs.approvalWatchEnabled || vm.prefs.senderDeviceId.isNotBlank()) {
            ApprovalWatchService.start(this)
        }
        setContent { LeahcimTheme { LeahcimApp(vm, voice, ptt, this, routed.intValue) } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        ApprovalRoute.offer(intent)
        routed.intValue++
    }

    override fun onDestroy() {
        voice.stopSpeaking()
        super.onDestroy()
    }
}
