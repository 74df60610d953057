package com.obtatra.wfsender

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import androidx.lifecycle.lifecycleScope
import com.obtatra.wfsender.hijri.ScheduleSetting
import com.obtatra.wfsender.license.LicenseStore
import com.obtatra.wfsender.notify.EndCheck
import com.obtatra.wfsender.ui.WfSenderApp
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    private val model: AppViewModel by viewModels()
    private val create: CreateViewModel by viewModels()
    private val time: TimeViewModel by viewModels()
    private val clock: ClockViewModel by viewModels()
    private val bangla: BanglaViewModel by viewModels()
    private val hijri: HijriViewModel by viewModels()
    private val waqt: WaqtViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // Read the schedule setting once up front.
        ScheduleSetting.get(this)
        // On recreation the activity still holds its launch intent, so routing it again would
        // reopen the tab or re-import the file.
        if (savedInstanceState == null) handleIntent(intent)
        // End-of-package warning: schedule the periodic check and run one check now.
        EndCheck.schedule(this)
        EndCheck.run(this)
        askForNotificationsOnce()
        setContent { WfSenderApp(model, create, time, clock, bangla, hijri, waqt) }
    }

    /**
     * This is the path for intents delivered to an already running activity, with no recreation
     * guard.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    // Android 13+ needs the user's OK (one-time prompt) for the end-of-package
    // notification. Android 12 and below: no runtime prompt is needed.
    private val askNotifications = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        // Permission just granted: run the check right away.
        if (granted) EndCheck.run(this)
    }

    private fun askForNotificationsOnce() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (ContextCompat.checkSelfPermission(
                this, android.Manifest.permission.POST_NOTIFICATIONS,
            ) == android.content.pm.PackageManager.PERMISSION_GRANTED
        ) return
        val prefs = getSharedPreferences("notifications", MODE_PRIVATE)
        if (!prefs.getBoolean(ASKED, false)) {
            // The flag is written before the prompt appears, so a denial, a dismissal or a process
            // death during the prompt all count as asked.
            prefs.edit().putBoolean(ASKED, true).apply() // ask exactly once, ever
            askNotifications.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    /**
     * Routes what the app was started with:
     *  - an intent carrying a tab name → opens that tab;
     *  - a file handed over via ACTION_VIEW (data) or ACTION_SEND (EXTRA_STREAM) →
     *    offered to the license store first, then to the Waqt tab's file open,
     *    which can fall back to the package import.
     */
    private fun handleIntent(intent: Intent?) {
        intent ?: return

        // Deep link: open a specific tab directly.
        intent.getStringExtra(EndCheck.EXTRA_TAB)?.let { tabName ->
            Page.entries.find { it.isTab && it.name == tabName }?.let(model::openTab)
            // An unknown tab name opens nothing, and any file in the same intent is ignored.
            return
        }

        // Any other action, or a missing data or stream URI, leaves the intent unhandled.
        val uri = when (intent.action) {
            Intent.ACTION_VIEW -> intent.data
            Intent.ACTION_SEND ->
                IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
            else -> null
        } ?: return

        // This runs in lifecycleScope, so the open is cancelled if the activity is destroyed
        // first.
        lifecycleScope.launch {
            val licenseStore = LicenseStore.get(this@MainActivity)
            val handled = licenseStore.openFile(uri)
            if (!handled) {
                // Not a license file — let the Waqt tab open it, or import it as a package.
                waqt.openFile(uri, { model.openTab(Page.WAQT) }, { model.importPackage(uri) })
            }
        }
    }

    private companion object {
        /**
         * Renaming this key makes every user on Android 13+ who has not granted the permission see
         * the prompt once more.
         */
        const val ASKED = "askedPermission"
    }
}
