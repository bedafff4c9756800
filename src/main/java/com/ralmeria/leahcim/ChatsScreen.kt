/*
 * Lists the saved conversations. Tapping one opens it and goes back to the chat; the bin button
 * deletes it; "New chat" starts an empty one and goes back; "Import from server" asks the view model
 * to fetch the server's chats and shows its answer in the status line. The list is refreshed on
 * entry, and the open conversation is marked.
 */
package com.ralmeria.leahcim

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatsScreen(vm: ChatViewModel, onBack: () -> Unit) {
    var status by remember { mutableStateOf("") }

    LaunchedEffect(Unit) { vm.refreshConversations() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Chats") },
                navigationIcon = { BackButton(onBack) },
                actions = { TextButton(onClick = { vm.newConversation(); onBack() }) { Text("New chat") } },
            )
        },
    ) { pad ->
        LazyColumn(
            modifier = Modifier.padding(pad).fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item {
                OutlinedButton(
                    onClick = {
                        status = "Importing..."
                        vm.importFromServer { status = it }
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Import from server") }
            }
            if (status.isNotBlank()) item { Text(status, style = MaterialTheme.typography.bodyMedium) }
            if (vm.conversations.isEmpty()) item { Text("No chats yet.", style = MaterialTheme.typography.bodySmall) }
            items(vm.conversations) { c ->
                val current = c.id == vm.conversationId.value
                Row(
                    Modifier.fillMaxWidth()
                        .background(
                            if (current) MaterialTheme.colorScheme.primaryContainer
                            else MaterialTheme.colorScheme.surfaceVariant,
                            RoundedCornerShape(12.dp),
                        )
                        .clickable { vm.openConversation(c.id); onBack() }
                        .padding(start = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        (if (current) "• " else "") + c.title.ifBlank { "Untitled" },
                        Modifier.weight(1f),
                        fontWeight = if (current) FontWeight.Bold else FontWeight.Normal,
                    )
                    IconButton(onClick = { vm.deleteConversation(c.id) }) {
                        Icon(Icons.Filled.Delete, contentDescription = "Delete ${c.title}")
                    }
                }
            }
        }
    }
}
