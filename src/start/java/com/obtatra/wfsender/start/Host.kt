/*
 * Provides, for Robolectric runs of MainActivity, the parts of process start and system state that
 * the app expects. launch chains them: startProcess creates the manifest's providers and shared
 * storage, the activity is built and set up, and then joinWifi signals a network to the registered
 * callbacks. runUntil then moves the app forward, pumping the main looper in fixed steps until a
 * condition holds or real time runs out.
 */
package com.obtatra.wfsender.start

import android.content.ContentProvider
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Looper
import com.obtatra.wfsender.MainActivity
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowNetwork

/**
 * What the host does for the app under Robolectric, and no more: the start-up provider that
 * Android creates at process start, the phone's shared storage, and a Wi-Fi network.
 */
object Host {
    /**
     * Creates the manifest's providers, as Android does at process start: the start-up provider
     * (WorkManager) and the FileProvider. The phone has shared storage, as every phone does.
     */
    fun startProcess() {
        // Adds an external directory, so shared storage is present when the app asks for it.
        ShadowEnvironment.addExternalDir("emulated/0")
        val app = RuntimeEnvironment.getApplication()
        // GET_PROVIDERS lists the manifest's providers; each is loaded by class name and created
        // with its manifest info, so its onCreate runs.
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS or PackageManager.GET_META_DATA)
            .providers?.forEach { info ->
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildContentProvider(Class.forName(info.name) as Class<ContentProvider>).create(info)
            }
    }

    /** The phone joins a Wi-Fi network: each network callback the app registered hears onAvailable. */
    fun joinWifi(context: Context) {
        val network = ShadowNetwork.newInstance(1)
        // Only callbacks registered before this call hear onAvailable.
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).networkCallbacks
            .forEach { it.onAvailable(network) }
    }

    /**
     * Lets the app's work go on until [done] holds or [timeoutMs] of real time have passed: its
     * background threads run, and the main looper's clock moves on for its delays and polls.
     */
    fun runUntil(timeoutMs: Long = 15_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            // Each pass moves the looper's clock on 500 ms, so looper time runs well ahead of the
            // real-time limit: about 60 passes take 500 ms each of delays.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            if (done()) return true
            // The real sleep gives the background threads time to run between passes.
            Thread.sleep(50)
        }
        return false
    }

    /** Starts the process, launches MainActivity (with [intent], if any) and gives the phone its Wi-Fi. */
    fun launch(intent: Intent? = null): ActivityController<MainActivity> {
        startProcess()
        // Wi-Fi comes after setup, so the callbacks the activity registers while starting hear it.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { joinWifi(it.get()) }
    }
}
