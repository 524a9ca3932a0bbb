/*
 * Renders the child device's single setup screen. It shows device-owner status with a button to
 * start the guard service, an optional update notice, the pairing details for the parent phone,
 * and a set of tools. ChildApp loads the device identity synchronously once through
 * DeviceStore.ensureAndLoad, so the pairing code is on screen from the first frame. An update
 * check runs in a one-shot effect. Name edits are written back through DeviceStore.rename, while
 * the id and code stay as loaded.
 */
package com.velrera.child

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velrera.BuildConfig
import com.velrera.child.service.GuardService
import com.velrera.child.ui.SafeBrowserActivity
import com.velrera.core.Config
import com.velrera.core.Dpc
import com.velrera.core.UpdateChecker
import com.velrera.core.AppUpdate
import com.velrera.core.localIpAddress
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ChildApp supplies the whole screen; content is set on every creation.
        setContent { ChildApp() }
    }
}

@Composable
fun ChildApp() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember keeps this identity for the composition's lifetime. ensureAndLoad blocks the
    // calling thread until the DataStore answers, and on a first run it also writes a new id and
    // code.
    val meta = remember { DeviceStore.ensureAndLoad(context) }
    // This is a local edit buffer seeded once from the stored label. Typing changes only this
    // state until the keyboard Done action saves it.
    var name by remember { mutableStateOf(meta.name) }
    // Stays null, which hides the update card, until the check returns a non-null AppUpdate.
    var update by remember { mutableStateOf<AppUpdate?>(null) }
    // Created once and kept across recompositions. Its isActive is read while composing the status
    // card and the Tools card.
    val dpc = remember { Dpc(context) }

    // The Unit key runs the check once when ChildApp enters composition, not on each
    // recomposition. Assigning the result to update recomposes the screen and can reveal the
    // update card.
    LaunchedEffect(Unit) { update = UpdateChecker.check(BuildConfig.VERSION_CODE, BuildConfig.FLAVOR) }

    // The callback ignores the returned grant map, so the same toast appears whether the user
    // allowed, denied or dismissed the request.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        Toast.makeText(context, "Location permission updated", Toast.LENGTH_SHORT).show()
    }
    // Scaffold padding is applied before the scroll and the inner 16dp after it, so the whole
    // column scrolls inside the scaffold's content area.
    Scaffold { pad ->
        Column(
            Modifier
                .padding(pad)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Text("VelreRa", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
            Text("Supervised device setup and pairing", style = MaterialTheme.typography.bodyMedium)

            // The container color follows dpc.isActive: the primary container when device owner is
            // set, the error container otherwise.
            Card(colors = CardDefaults.cardColors(
                containerColor = if (dpc.isActive) MaterialTheme.colorScheme.primaryContainer
                                 else MaterialTheme.colorScheme.errorContainer
            )) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (dpc.isActive) {
                        Text("Device Owner: ACTIVE", fontWeight = FontWeight.SemiBold)
                        Text("Screen time, bedtime and app controls are enforced.", style = MaterialTheme.typography.bodySmall)
                    } else {
                        Text("Device Owner: NOT SET", fontWeight = FontWeight.SemiBold)
                        Text(
                            "To enable enforcement, install as device owner once via a computer (USB debugging on).\n\n" +
                            "1. adb install child.apk\n" +
                            "2. adb shell dpm set-device-owner com.velrera.child/.receiver.LockAdminReceiver\n\n" +
                            "(Return to this screen after running it.)",
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // Starts GuardService whether or not device owner is active. Under the
                    // platform's foreground-service rules, the service must then call
                    // startForeground promptly.
                    Button(onClick = {
                        context.startForegroundService(Intent(context, GuardService::class.java))
                        Toast.makeText(context, "Guard started", Toast.LENGTH_SHORT).show()
                    }) {
                        Text("Start guard", maxLines = 1)
                    }
                }
            }

            // This card exists only while update holds a result.
            update?.let { u ->
                Card(colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.tertiaryContainer,
                    contentColor = MaterialTheme.colorScheme.onTertiaryContainer
                )) {
                    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("Update available: v${u.versionName}", modifier = Modifier.weight(1f),
                                fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
                            // The link opens UpdateChecker.downloadPageUrl rather than a URL taken
                            // from u. The new-task flag lets the view intent start from this
                            // context.
                            Button(onClick = {
                                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(UpdateChecker.downloadPageUrl))
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                            }) { Text("Download", maxLines = 1) }
                        }
                        // When the notes are blank, no text line is added and the card shows only
                        // the version row.
                        if (u.notes.isNotBlank()) Text(u.notes, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }

            Card {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("Pairing with the parent phone", fontWeight = FontWeight.SemiBold)
                    // The field writes only to the local name state. Persisting happens in onDone
                    // below.
                    OutlinedTextField(name, { name = it }, label = { Text("Device name") },
                        modifier = Modifier.fillMaxWidth(),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = {
                            scope.launch { DeviceStore.rename(context, name.trim().ifEmpty { meta.name }) }
                            Toast.makeText(context, "Name saved", Toast.LENGTH_SHORT).show()
                        }), singleLine = true)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("Pairing code:", fontWeight = FontWeight.SemiBold)
                        // meta is not reloaded here, so this stays the code read or generated at
                        // startup, even after a rename.
                        Text(meta.code, fontWeight = FontWeight.Bold, fontSize = 28.sp)
                        // Puts the same six-digit code on the clipboard as plain text, with "code"
                        // as the clip label.
                        TextButton(onClick = {
                            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            cm.setPrimaryClip(ClipData.newPlainText("code", meta.code))
                            Toast.makeText(context, "Code copied", Toast.LENGTH_SHORT).show()
                        }) { Text("Copy") }
                    }
                    Text("Give this 6-digit code + your IP to the parent phone.", style = MaterialTheme.typography.bodySmall)
                    // Evaluated on every recomposition. A null address prints as "?", so the
                    // control line still renders with the configured port.
                    val ip = localIpAddress()
                    Text("Control address: http://${ip ?: "?"}:${Config.HTTP_PORT}",
                        style = MaterialTheme.typography.bodyMedium)
                }
            }

            Card {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("Tools", fontWeight = FontWeight.SemiBold)
                    Button(onClick = { context.startActivity(Intent(context, SafeBrowserActivity::class.java)) }) {
                        Text("Open safe search browser", maxLines = 1)
                    }
                    // Requests fine and coarse location together. The launcher's callback handles
                    // the result for both.
                    Button(onClick = {
                        launcher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
                    }) { Text("Grant location (needed to see device on map)", maxLines = 1) }
                    Button(onClick = {
                        // Request exemption from battery optimization.
                        try {
                            // startActivity throws when no activity handles this action. The catch
                            // turns that into a toast instead of a crash.
                            val i = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                            // The action needs a package: URI naming this app, built from its own
                            // package name.
                            i.data = Uri.parse("package:" + context.packageName)
                            context.startActivity(i)
                        } catch (e: Exception) {
                            Toast.makeText(context, "Already exempt or not available", Toast.LENGTH_SHORT).show()
                        }
                    }) { Text("Exempt from battery saver (recommended)", maxLines = 1) }
                    // The revoke button is offered only while device owner is active. After
                    // revoking, it disappears on a later recomposition only if isActive then reads
                    // false.
                    if (dpc.isActive) {
                        // clearDeviceOwner runs as soon as the button is tapped, and the toast
                        // follows once that call returns.
                        Button(onClick = { dpc.clearDeviceOwner(); Toast.makeText(context, "Device owner revoked", Toast.LENGTH_SHORT).show() }) {
                            Text("Revoke device owner (parent only)", maxLines = 1)
                        }
                    }
                }
            }

            Text("VelreRa lets the parent phone control this device over your local Wi-Fi. No internet account is required.",
                style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center)
            // The spacer adds 8dp of room below the footer, on top of the column's 14dp spacing.
            Spacer(Modifier.height(8.dp))
        }
    }
}
