/*
 * Renders a scrollable about page with the app name, version, description, license details and a
 * support email button, and routes system back to onBack. License details come from the
 * LicenseStore state flow. The last-day line appears only for a valid result that carries an
 * expiry. The support button opens a mail client with the support address and a version-tagged
 * subject, and falls back to a toast.
 */
package com.obtatra.wfsender.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.obtatra.wfsender.BuildConfig
import com.obtatra.wfsender.about.About
import com.obtatra.wfsender.license.LicenseResult
import com.obtatra.wfsender.license.LicenseStore

@Composable
fun AboutScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // While this composable is in composition, system back calls onBack instead of the default
    // back handling.
    BackHandler { onBack() }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(About.APP_NAME, style = MaterialTheme.typography.headlineMedium)
        Text(About.version(BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE),
            style = MaterialTheme.typography.titleMedium)

        Text(
            About.DESCRIPTION,
            style = MaterialTheme.typography.bodyMedium,
        )

        // ── License ───────────────────────────────────────────────────────
        val store = LicenseStore.get(context)
        // Collection pauses while the lifecycle is below STARTED, so a new license result
        // recomposes the screen only while it is visible.
        val result by store.state.collectAsStateWithLifecycle()
        // The safe cast gives null for any result that is not Valid, which makes the expiry chain
        // below skip its line.
        val valid = result as? LicenseResult.Valid
        Text("License", style = MaterialTheme.typography.titleSmall,
            modifier = Modifier.padding(top = 12.dp))
        Text("Phone code: ${store.phoneCode}", style = MaterialTheme.typography.bodyMedium)
        // The line is omitted when the result is not Valid, when license is null or when expires
        // is null.
        valid?.license?.expires?.let {
            Text("Last day: $it", style = MaterialTheme.typography.bodyMedium)
        }

        // ── Support ───────────────────────────────────────────────────────
        Text("Support", style = MaterialTheme.typography.titleSmall,
            modifier = Modifier.padding(top = 12.dp))
        // SENDTO with mailto: limits the handler to mail clients.
        val sendSupport = {
            val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                .putExtra(Intent.EXTRA_EMAIL, arrayOf(About.SUPPORT_EMAIL))
                .putExtra(Intent.EXTRA_SUBJECT,
                    About.supportSubject(BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE))
            try {
                // This throws ActivityNotFoundException when no installed app handles a mailto
                // SENDTO intent.
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(context, "No email app. Write to ${About.SUPPORT_EMAIL}.",
                    Toast.LENGTH_LONG).show()
            }
        }
        // Keyed on context, so the button keeps the same lambda across recompositions until the
        // context changes; the lambda captures only context and constants.
        val onSupport = remember(context) { sendSupport }
        OutlinedButton(onClick = onSupport) { Text("Email support") }

        Text(
            "\u00a9 2026 Example Works. All rights reserved.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(top = 12.dp),
        )
    }
}
