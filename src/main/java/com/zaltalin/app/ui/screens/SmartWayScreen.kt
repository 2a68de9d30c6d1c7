package com.zaltalin.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zaltalin.app.ui.SmartWayViewModel
import com.zaltalin.app.ui.components.SelfSizingHtml
import com.zaltalin.app.ui.components.markdownToHtml

/** SmartWay chat: the conversation list, or one conversation with a message box. */
@Composable
fun SmartWayScreen(vm: SmartWayViewModel = viewModel()) {
    val ui by vm.ui.collectAsState()
    var text by remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (ui.activeId == null && !ui.newChat) {
            Button(onClick = { vm.startNewChat() }) { Text("New chat") }
            if (ui.loading) CircularProgressIndicator()
            ui.error?.let {
                Text(it, color = MaterialTheme.colorScheme.error)
                TextButton(onClick = { vm.loadConversations() }) { Text("Retry") }
            }
            LazyColumn {
                items(ui.conversations) { c ->
                    Row(
                        Modifier.fillMaxWidth().clickable { vm.openConversation(c.id) }.padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(c.title, style = MaterialTheme.typography.titleMedium)
                            Text(c.lastMessage, style = MaterialTheme.typography.bodyMedium, maxLines = 2)
                            Text("${c.messageCount} messages", style = MaterialTheme.typography.labelMedium)
                        }
                        IconButton(onClick = { vm.deleteConversation(c.id) }) { Icon(Icons.Default.Delete, contentDescription = "Delete") }
                    }
                }
            }
        } else {
            TextButton(onClick = { vm.backToConversations() }) { Text("Back") }
            Text(ui.activeTitle.ifBlank { "New chat" }, style = MaterialTheme.typography.titleLarge)
            if (ui.messagesLoading) CircularProgressIndicator()
            LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(ui.messages) { m ->
                    if (m.role == "user") {
                        Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)) {
                            Text(m.content, Modifier.padding(12.dp))
                        }
                    } else {
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            SelfSizingHtml(markdownToHtml(m.content))
                            m.citations.forEach { c ->
                                Text(
                                    "[${c.num}] ${c.title} — ${c.authors} (${c.year}) PMID ${c.pmid}",
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                    }
                }
            }
            if (ui.sending) LinearProgressIndicator(Modifier.fillMaxWidth())
            ui.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    label = { Text("Message") },
                    modifier = Modifier.weight(1f).testTag("chatInput"),
                )
                Button(
                    onClick = { if (text.isNotBlank()) { vm.sendMessage(text); text = "" } },
                    enabled = !ui.sending,
                ) { Text("Send") }
            }
        }
    }
}
