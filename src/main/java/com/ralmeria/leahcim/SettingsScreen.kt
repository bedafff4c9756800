/*
 * Shows the settings screen: fields for the server URL, token, sender device id and ComfyUI URL
 * that Save writes to the prefs, a switch that turns the approval watcher on this phone on or off,
 * and three cards holding the Lost Mode, make-this-phone-speak and tests sections. The status line
 * at the top is shared by Save and by the Lost Mode and tests cards. The fine-location flag is read
 * once on entry and updated by the "Allow location" permission request.
 */
package com.ralmeria.leahcim

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(vm: ChatViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val prefs = vm.prefs
    // The fields start from the saved values; nothing is written until Save is pressed.
    var baseUrl by remember { mutableStateOf(prefs.baseUrl) }
    var token by remember { mutableStateOf(prefs.token) }
    var senderId by remember { mutableStateOf(prefs.senderDeviceId) }
    var comfyUrl by remember { mutableStateOf(prefs.comfyUrl) }
    var watch by remember { mutableStateOf(prefs.approvalWatchEnabled) }
    // Held as MutableState objects because the section classes write into them.
    val status = remember { mutableStateOf("") }
    val speakText = remember { mutableStateOf("") }
    val fine = remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        )
    }
    val askLocation = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        fine.value = it
    }

    Scaffold(
        topBar = { TopAppBar(title = { Text("Settings") }, navigationIcon = { BackButton(onBack) }) },
    ) { pad ->
        Column(
            modifier = Modifier.padding(pad).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (status.value.isNotBlank()) Text(status.value, style = MaterialTheme.typography.bodyMedium)

            OutlinedTextField(baseUrl, { baseUrl = it }, Modifier.fillMaxWidth(), label = { Text("Server URL") }, singleLine = true)
            OutlinedTextField(
                token, { token = it }, Modifier.fillMaxWidth(), label = { Text("Token") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
            )
            OutlinedTextField(senderId, { senderId = it }, Modifier.fillMaxWidth(), label = { Text("Sender device id") }, singleLine = true)
            OutlinedTextField(comfyUrl, { comfyUrl = it }, Modifier.fillMaxWidth(), label = { Text("ComfyUI URL") }, singleLine = true)
            Button(
                onClick = {
                    prefs.baseUrl = baseUrl
                    prefs.token = token
                    prefs.senderDeviceId = senderId
                    prefs.comfyUrl = comfyUrl
                    status.value = "Saved."
                    // The new server's reachability and lock state replace the old one's, also when
                    // the screen is left at once.
                    vm.viewModelScope.launch { vm.connection.value = if (vm.client.checkHealth()) ConnectionState.ONLINE else ConnectionState.OFFLINE }
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Save") }

            // The switch is saved at once and starts or stops the watcher service with it.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("Watch for approvals on this phone", Modifier.weight(1f))
                Switch(
                    checked = watch,
                    onCheckedChange = {
                        watch = it
                        prefs.approvalWatchEnabled = it
                        if (it) ApprovalWatchService.start(context) else ApprovalWatchService.stop(context)
                    },
                )
            }

            // Lost Mode's Start button stays disabled until fine location is granted.
            if (!fine.value) {
                OutlinedButton(
                    onClick = { askLocation.launch(Manifest.permission.ACCESS_FINE_LOCATION) },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Allow location") }
            }
            Card(Modifier.fillMaxWidth()) { LostModeSectionContent(context, fine, status)(this) }
            Card(Modifier.fillMaxWidth()) { LostDeviceScreenColumnContent(context, speakText)(this) }
            Card(Modifier.fillMaxWidth()) { TestsSectionContent(context, scope, vm.client, status)(this) }
        }
    }
}
