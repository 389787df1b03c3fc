/*
 * Shows a full-screen PIN prompt whose typed digits and error message live in remembered state for
 * as long as this screen stays in composition. Each edit keeps only the first four digits of the
 * input and clears the error. A complete PIN is passed to the suspend check on a coroutine scope
 * tied to this composition. A failed check empties the field and sets the error, which both
 * colours the field and adds the message below it.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Asks for the 4-digit PIN and checks it as soon as the fourth digit is typed. On a match the
 * caller changes the app state, which removes this screen; on a miss the entry is cleared and an
 * error is shown until the next digit.
 */
@Composable
fun PasscodeLockScreen(
    title: String,
    onUnlock: suspend (String) -> Boolean,
    modifier: Modifier = Modifier
) {
    // Tied to this composition, so a check that is still running when the screen leaves
    // composition is cancelled with it.
    val scope = rememberCoroutineScope()
    // Holds only the digits kept after filtering, from zero to four characters. Because it uses
    // remember and not rememberSaveable, it is not kept across a configuration change.
    var pin by remember { mutableStateOf("") }
    // A null value means there is no error. A non-null value both sets isError on the field and
    // adds the message text under it.
    var error by remember { mutableStateOf<String?>(null) }

    Surface(modifier = modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // safeDrawingPadding keeps the prompt clear of the system bars, display cutouts and the
        // on-screen keyboard before the 24.dp padding is added.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // With a null contentDescription, screen readers skip the icon, and the title below
            // carries the meaning.
            Icon(
                Icons.Rounded.Lock,
                contentDescription = null,
                modifier = Modifier.size(48.dp),
                tint = MaterialTheme.colorScheme.primary
            )
            Spacer(Modifier.height(16.dp))
            Text(title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            Text(
                "Enter your 4-digit PIN to unlock",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(Modifier.height(20.dp))
            OutlinedTextField(
                value = pin,
                onValueChange = { input ->
                    pin = input.filter { it.isDigit() }.take(4)
                    error = null
                    if (pin.length == 4) {
                        // Copies the PIN so the coroutine checks the digits as they were at the
                        // fourth keystroke, even if pin changes before onUnlock returns. For
                        // example, pasting "12a345" filters to "12345", is cut to "1234", and that
                        // value is checked.
                        val entered = pin
                        scope.launch {
                            // On success nothing is reset here, and leaving this screen is up to
                            // the caller. Only a false result clears the entry and sets the
                            // message.
                            if (!onUnlock(entered)) {
                                pin = ""
                                error = "Incorrect PIN. Try again."
                            }
                        }
                    }
                },
                label = { Text("4-Digit PIN") },
                modifier = Modifier
                    .widthIn(max = 280.dp)
                    .fillMaxWidth()
                    .testTag("passcode_input"),
                singleLine = true,
                isError = error != null,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
            )
            // The message shows only while error is non-null. Because every edit sets error back
            // to null, the message goes away at the next keystroke.
            error?.let {
                Text(
                    it,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(top = 8.dp)
                )
            }
        }
    }
}
