/*
 * Schedules a daily background check at 9:00 that posts a notification for each display tab whose
 * saved program end is near, and opens that tab when the notification is tapped. Program ends and
 * per-tab day settings share one private preferences file, wrapped by NoticeSettings and
 * ProgramEnds under different key prefixes. saveEnd records an end and schedule enqueues the
 * unique periodic Worker. The Worker calls run, which checks permission, creates the channel,
 * tests each tab with isDue, shows the notice and marks that end notified.
 */
package com.obtatra.wfsender.notify

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.obtatra.wfsender.MainActivity
import com.obtatra.wfsender.R
import com.obtatra.wfsender.display.DisplayTab
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.util.concurrent.TimeUnit

object EndCheck {
    private const val PREFS = "notifications"
    private const val CHANNEL = "program-end"
    private const val WORK = "program-end-check"

    /**
     * Carries the tab's enum name to MainActivity when the notification is tapped.
     */
    const val EXTRA_TAB = "com.obtatra.wfsender.TAB"

    private val CHECK_TIME: LocalTime = LocalTime.of(9, 0)

    /**
     * Writes use apply, so they are stored asynchronously.
     */
    fun settings(context: Context): NoticeSettings {
        val prefs = prefs(context)
        return NoticeSettings(
            read = { key -> prefs.getString(key, null) },
            write = { key, value -> prefs.edit().putString(key, value).apply() },
        )
    }

    private fun ends(context: Context): ProgramEnds {
        val prefs = prefs(context)
        return ProgramEnds(
            read = { key -> prefs.getString(key, null) },
            write = { key, value -> prefs.edit().putString(key, value).apply() },
        )
    }

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun saveEnd(context: Context, tab: DisplayTab, end: ProgramEnd) {
        ends(context).save(tab, end)
    }

    /**
     * Delay example: at 08:30 the first check is at 09:00 today, after 30 minutes; at 10:15 it
     * moves to tomorrow, after 1365 minutes. KEEP leaves an already queued check untouched, so
     * calling this on every launch does not restart the timer.
     */
    fun schedule(context: Context) {
        val now = LocalDateTime.now()
        var next = now.toLocalDate().atTime(CHECK_TIME)
        if (!next.isAfter(now)) next = next.plusDays(1)
        val request = PeriodicWorkRequestBuilder<Worker>(1, TimeUnit.DAYS)
            .setInitialDelay(Duration.between(now, next).toMinutes(), TimeUnit.MINUTES)
            .build()
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            WORK,
            ExistingPeriodicWorkPolicy.KEEP,
            request,
        )
    }

    /**
     * today is a parameter so a caller can run the check for another date. When notifications
     * cannot be shown, the method returns before anything is marked notified, so the notice is
     * still due on a later run.
     */
    fun run(context: Context, today: LocalDate = LocalDate.now()) {
        if (!canNotify(context)) return
        val settings = settings(context)
        val ends = ends(context)
        createChannel(context)
        for (tab in EndNotice.TABS) {
            val end = ends.get(tab) ?: continue
            // isDue rejects ends already notified, so the markNotified below keeps the same end
            // from notifying every day. A later saveEnd with notified false arms the tab again.
            if (!EndNotice.isDue(end, settings.days(tab), today)) continue
            show(context, tab, EndNotice.notice(tab, end, today))
            ends.markNotified(tab)
        }
    }

    /**
     * Below Android 13 there is no runtime notification permission, so only the app-level enabled
     * switch counts there.
     */
    fun canNotify(context: Context): Boolean {
        val allowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        return allowed && NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    private fun createChannel(context: Context) {
        // Notification channels exist only from API 26, so older devices post without one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = NotificationChannel(
            CHANNEL,
            "Program ends",
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply { description = "Before the program of a display ends" }
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    private fun show(context: Context, tab: DisplayTab, notice: Notice) {
        val intent = Intent(context, MainActivity::class.java)
            .putExtra(EXTRA_TAB, tab.name)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Using tab.ordinal as the request code gives each tab its own PendingIntent, so the tab
        // extras do not overwrite each other. The same ordinal as notification id replaces an
        // earlier notice for that tab.
        val content = PendingIntent.getActivity(
            context,
            tab.ordinal,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle(notice.title)
            .setContentText(notice.text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(notice.text))
            .setContentIntent(content)
            .setAutoCancel(true)
            .build()
        try {
            NotificationManagerCompat.from(context).notify(tab.ordinal, notification)
        } catch (_: SecurityException) {
            // Permission was revoked after the check.
        }
    }

    class Worker(context: Context, params: WorkerParameters) :
        CoroutineWorker(context, params) {

        /**
         * Always reports success, so WorkManager never retries; the next daily period runs
         * regardless.
         */
        override suspend fun doWork(): Result {
            run(applicationContext)
            return Result.success()
        }
    }
}
