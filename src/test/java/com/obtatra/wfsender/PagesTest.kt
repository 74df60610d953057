/*
 * Walks the pages reached from the menu, as a user does, in Robolectric. Tests open pages by
 * swiping right and clicking a menu item. They answer file pickers through Robolectric's shadows
 * and read the file a share sheet was given. Results are checked in the app's stored settings and
 * view models as well as on screen: district and notice days, an imported table, license verdicts,
 * end notices, Waqt files, and a package saved from a removable drive. FreshProcess makes each
 * test start with new singletons.
 */
package com.obtatra.wfsender

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.AppOpsManager
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Process
import android.os.storage.StorageManager
import androidx.activity.viewModels
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.test.core.app.ApplicationProvider
import com.obtatra.wfsender.clock.ClockM5
import com.obtatra.wfsender.display.DisplayTab
import com.obtatra.wfsender.hijri.ScheduleSetting
import com.obtatra.wfsender.location.LocationSetting
import com.obtatra.wfsender.notify.EndCheck
import com.obtatra.wfsender.notify.ProgramEnd
import com.obtatra.wfsender.send.Messages
import com.obtatra.wfsender.site.ZipImporter
import com.obtatra.wfsender.start.Host
import com.obtatra.wfsender.waqt.WaqtInput
import java.io.File
import java.time.LocalDate
import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.StorageVolumeBuilder

/** The jobs of the pages the menu leads to, done as a user does them. */
@RunWith(RobolectricTestRunner::class)
class PagesTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @get:Rule
    val process = FreshProcess()

    @get:Rule
    val tmp = TemporaryFolder()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * A swipe to the right opens the menu; the item is then clicked by its text.
     */
    private fun openFromMenu(item: String) {
        compose.onRoot().performTouchInput { swipeRight() }
        compose.onNodeWithText(item).performClick()
    }

    /** Answers the file picker the page opened with [file]. */
    private fun pick(activity: Activity, file: File) {
        // Takes the next activity the page launched for a result, so each call answers the oldest
        // picker still waiting, and sends the file back under that picker's own intent.
        val asked = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /** The file a share sheet was opened with. */
    private fun sharedStream(): Uri {
        var chooser: Intent? = null
        // The sequence drains started activities until none are left, dropping those before the
        // chooser; runUntil repeats it because the share may start only after the app has done
        // some work.
        Host.runUntil { generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_CHOOSER }?.also { chooser = it } != null }
        // The chooser carries the real share intent in EXTRA_INTENT, and that intent carries the
        // file in EXTRA_STREAM.
        val shared = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        return shared.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
    }

    @Test
    fun settingsChangeTheDistrictAndTheNoticeDays() {
        Host.launch()
        openFromMenu("Settings")
        compose.onNodeWithText("District").performClick()
        compose.onNodeWithText("Sylhet", substring = true).performScrollTo().performClick()
        // A pick from the list is stored in LocationSetting at once, with no save step.
        assertEquals("Sylhet", LocationSetting.get(app).district.value.name)
        compose.onNodeWithText("Sunrise: 6 minutes earlier than Dhaka. Sunset and Maghrib: 6 minutes earlier than Dhaka.").assertExists()
        // Kushtia's group is the +5 step, between Magura's +4 and Nilphamari's +6.
        compose.onNodeWithText("District").performClick()
        compose.onNodeWithText("Kushtia", substring = true).performScrollTo().performClick()
        compose.onNodeWithText("Sunrise: 5 minutes later than Dhaka. Sunset and Maghrib: 5 minutes later than Dhaka.").assertExists()
        compose.onNodeWithText("Bangla program").performScrollTo().performClick()
        compose.onNodeWithText("Before 3 days").performScrollTo().performClick()
        // Notice days are kept for each tab; here the Bangla tab's setting becomes 3.
        assertEquals(3, EndCheck.settings(app).days(DisplayTab.BANGLA))
    }

    @Test
    fun theTableImportsACsvAndGoesBack() {
        val activity = Host.launch().get()
        openFromMenu("Settings")
        compose.onNodeWithText("Islamic Foundation table").performScrollTo().performClick()
        compose.onNodeWithText("Import a CSV").performClick()
        // A header line and two day rows, so the page reports 2 days.
        pick(activity, tmp.newFile("table.csv").apply { writeText("Month,Day,Sunrise,Sunset,Maghrib\nJan,1,6:40,5:25,5:28\nJune,15,5:10,6:48,6:51\n") })
        compose.awaitText("The file has 2 days.", substring = true)
        compose.onNodeWithText("Import").performClick()
        assertTrue(ScheduleSetting.get(app).info.value.imported)
        // Once imported, the page reports the imported table as the one in use, with its day
        // count.
        compose.awaitText("In use: an imported table with 2 days", substring = true)
        compose.onNodeWithText("Export the table to CSV").performClick()
        // The export goes to a share sheet, and the test reads its file name from the shared
        // stream.
        assertTrue(sharedStream().toString().endsWith("islamic-foundation-table.csv"))
        // Back leaves the table page for Settings, where District shows again.
        activity.onBackPressedDispatcher.onBackPressed()
        compose.onNodeWithText("District").assertExists()
    }

    @Test
    fun aboutShowsTheVersionAndARefusedLicenseSaysWhy() {
        // The file has the shape of a license, and the test expects it to be refused as not
        // original.
        val license = tmp.newFile("phone.mclicense").apply {
            writeText("""{"format":"masjid-clock-license","version":1,"payload":"e30=","signature":"AAAA"}""")
        }
        // ACTION_VIEW on the file is how a file manager hands it over.
        val opened = Host.launch(Intent(Intent.ACTION_VIEW, Uri.fromFile(license)))
        compose.awaitText("This copy of Masjid Clock is not original.")
        compose.onNodeWithText("OK").performClick()
        // The same file opened again gets its verdict again.
        opened.newIntent(Intent(Intent.ACTION_VIEW, Uri.fromFile(license)))
        compose.awaitText("This copy of Masjid Clock is not original.")
        compose.onNodeWithText("OK").performClick()
        openFromMenu("About")
        compose.onNodeWithText("Version 0.7.33 (733)").assertExists()
        // The phone code is the value a license names for its phone, as the check in
        // LicenseFileTest shows.
        compose.onNodeWithText("Phone code:", substring = true).assertExists()
    }

    @Test
    fun anEndNoticeIsPostedOnceAndOpensItsTab() {
        // Granted first, since posting a notification needs this permission on newer Android.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        EndCheck.saveEnd(app, DisplayTab.HIJRI, ProgramEnd(LocalDate.now().plusDays(1), "Ramadan 1448"))
        EndCheck.run(app)
        // A second run must not post again: single fails if two notifications are found.
        EndCheck.run(app)
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("The Hijri month ends soon", posted.extras.getString("android.title"))
        // savedIntent is the intent inside the notification's PendingIntent; launching with it
        // does what a tap would.
        val opened = shadowOf(posted.contentIntent).savedIntent
        val model = Host.launch(opened).get().viewModels<AppViewModel>().value
        assertEquals(Page.HIJRI, model.page.value)
    }

    @Test
    fun aWaqtTableIsChangedSharedAndOpened() {
        val activity = Host.launch().get()
        val model = activity.viewModels<WaqtViewModel>().value
        compose.onNodeWithText("Waqt").performClick()
        // Clicks the first of the page's Add change buttons; the model then holds exactly one
        // change.
        compose.onAllNodesWithText("Add change")[0].performScrollTo().performClick()
        assertEquals(1, model.values.value.changes.size)
        compose.onNodeWithContentDescription("Waqt file").performClick()
        compose.onNodeWithText("Share the times").performClick()
        val file = sharedStream()
        // The values are kept as shared. The change is then removed, so reopening the file has to
        // bring it back.
        val shared = model.values.value
        model.removeChange(0)
        assertTrue(file.toString().endsWith(".waqt"))
        compose.onNodeWithContentDescription("Waqt file").performClick()
        compose.onNodeWithText("Open a Waqt file").performClick()
        // A file that is not a Waqt table is refused with a message, and the values stay as they
        // are.
        pick(activity, tmp.newFile("notes.txt").apply { writeText("not a table") })
        compose.awaitText("This file is not a Waqt file from Masjid Clock.")
        compose.onNodeWithText("OK").performClick()
        // The shared file opens again, after a question.
        model.openFile(file)
        compose.awaitText("Replace today's times and changes?")
        compose.onNodeWithText("Replace").performClick()
        // The expected values are the shared ones merged as of now, because opening the file
        // merges them in the same way.
        assertEquals(WaqtInput.merged(shared, LocalDateTime.now()), model.values.value)
    }

    @Test
    fun createFindsTheExportOnTheUsbDriveAndSavesItAsAPackage() {
        // All-files access, which the user gives in the system's settings.
        val allFilesAccess = { mode: Int ->
            shadowOf(app.getSystemService(AppOpsManager::class.java))
                .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, mode)
        }
        // Access starts refused, so the page has to ask for it.
        allFilesAccess(AppOpsManager.MODE_ERRORED)
        Host.launch()
        openFromMenu("Utils")
        compose.onNodeWithText("Create a package").performClick()
        compose.awaitText("Masjid Clock needs access to files to read the USB drive and to save packages.")
        // Granted while the page is open; the page must notice without being opened again.
        allFilesAccess(AppOpsManager.MODE_ALLOWED)
        val drive = tmp.newFolder("usb")
        File(drive, "screen.hds").writeBytes(ClockM5.screen)
        File(drive, "progam.hds").writeBytes(ClockM5.program)
        // A mounted, removable volume whose directory holds the two exported files stands for the
        // USB drive.
        shadowOf(app.getSystemService(StorageManager::class.java)).addStorageVolume(
            StorageVolumeBuilder("usb", drive, "USB drive", Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsRemovable(true).build(),
        )
        // The found message names the drive by its label and gives the display size read from the
        // files, 384 by 64.
        compose.awaitText(Messages.found("USB drive", 384, 64))
        compose.onNodeWithText("Program name").performScrollTo().performTextInput("Friday")
        compose.onNodeWithText("Save").performScrollTo().performClick()
        compose.awaitText(Messages.saved("Friday.hdpkg"))
        // The package lands in the public Downloads folder under the program name plus .hdpkg.
        val saved = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Friday.hdpkg")
        // Reading the package back through ZipImporter checks that it carries the whole program.
        val site = ZipImporter().import(saved.inputStream(), saved.name, tmp.newFolder("site"))
        assertEquals(ClockM5.program.size, site.cards.single().programSize)
    }
}
