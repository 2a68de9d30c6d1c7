package com.zaltalin.app.ui.screens

import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zaltalin.app.ui.AuthViewModel
import com.zaltalin.app.ui.IdentityViewModel

private enum class ImageSlot { Front, Back }

/** Identity tiers (email, ID submission) and sign out. */
@Composable
fun ProfileScreen(viewModel: AuthViewModel, vm: IdentityViewModel = viewModel()) {
    val ui by vm.ui.collectAsState()
    val context = LocalContext.current
    var idType by remember { mutableStateOf("") }
    var idNumber by remember { mutableStateOf("") }
    var consent by remember { mutableStateOf(false) }
    var front by remember { mutableStateOf<String?>(null) }
    var back by remember { mutableStateOf<String?>(null) }
    var slot by remember { mutableStateOf(ImageSlot.Front) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            val cr = context.contentResolver
            val bytes = runCatching { cr.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
            if (bytes != null) {
                val url = "data:${cr.getType(uri) ?: "image/jpeg"};base64,${Base64.encodeToString(bytes, Base64.NO_WRAP)}"
                if (slot == ImageSlot.Front) front = url else back = url
            }
        }
    }
    val enabled = !ui.busy
    val p = ui.profile

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (ui.loading) CircularProgressIndicator()
        if (p != null) {
            Text(p.fullname, style = MaterialTheme.typography.headlineSmall)
            Text("Tier ${p.tier}", style = MaterialTheme.typography.titleMedium)
        }
        if (ui.busy) CircularProgressIndicator(Modifier.size(24.dp))
        ui.info?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        ui.error?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
            if (p == null) TextButton(onClick = { vm.load() }, enabled = !ui.loading) { Text("Retry") }
        }
        if (p != null) {
            TierCard("Tier 2: Email") {
                if (p.tier2Verified) {
                    Text("Verified: ${p.tier2Email}")
                } else {
                    OutlinedTextField(
                        value = ui.email, onValueChange = vm::setEmail, label = { Text("Email") }, singleLine = true,
                        modifier = Modifier.fillMaxWidth().testTag("email"),
                    )
                    Button(onClick = { vm.sendCode() }, enabled = enabled) { Text("Send code") }
                    if (ui.codeSent) {
                        OutlinedTextField(
                            value = ui.code, onValueChange = vm::setCode, label = { Text("Code") }, singleLine = true,
                            modifier = Modifier.fillMaxWidth().testTag("code"),
                        )
                        Button(onClick = { vm.verifyCode() }, enabled = enabled) { Text("Verify") }
                    }
                }
            }
            TierCard("Tier 3: Verification") { Text(if (p.tier3Verified) "Verified" else "Not verified") }
            TierCard("Tier 4: ID") {
                if (p.tier4Locked) {
                    Text("Locked until tier 3 is verified")
                } else {
                    Text("Status: ${p.tier4Status}")
                    if (p.tier4Note.isNotBlank()) Text(p.tier4Note, style = MaterialTheme.typography.bodySmall)
                    OutlinedTextField(
                        value = idType, onValueChange = { idType = it }, label = { Text("ID type") }, singleLine = true,
                        modifier = Modifier.fillMaxWidth().testTag("idType"),
                    )
                    OutlinedTextField(
                        value = idNumber, onValueChange = { idNumber = it }, label = { Text("ID number") }, singleLine = true,
                        modifier = Modifier.fillMaxWidth().testTag("idNumber"),
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = consent, onCheckedChange = { consent = it })
                        Text("I consent to ID verification")
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = { slot = ImageSlot.Front; picker.launch("image/*") }, enabled = enabled) {
                            Text(if (front != null) "Front photo ✓" else "Front photo")
                        }
                        OutlinedButton(onClick = { slot = ImageSlot.Back; picker.launch("image/*") }, enabled = enabled) {
                            Text(if (back != null) "Back photo ✓" else "Back photo")
                        }
                    }
                    Button(onClick = { vm.submitId(idType, idNumber, consent, front, back) }, enabled = enabled) { Text("Submit ID") }
                }
            }
        }
        OutlinedButton(onClick = { viewModel.logout() }) { Text("Sign out") }
    }
}

/** A titled card for one identity tier. */
@Composable
private fun TierCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            content()
        }
    }
}
