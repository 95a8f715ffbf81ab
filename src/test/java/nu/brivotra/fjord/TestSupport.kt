/*
 * Gives Robolectric tests the app context, the app's database with every table emptied, a
 * repository over that database, a WorkManager that runs enqueued work at once on the calling
 * thread, and the notifications recorded by the shadow NotificationManager. Title and text are
 * read from each notification's extras.
 */
package nu.brivotra.fjord

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import nu.brivotra.fjord.data.FjordDatabase
import nu.brivotra.fjord.data.FjordRepository
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

val appContext: Context get() = RuntimeEnvironment.getApplication()

/** The app's own database, emptied; the process-wide instance outlives a test, so it is not closed. */
fun emptyDatabase(): FjordDatabase = FjordDatabase.getInstance(appContext).also {
    // Room refuses clearAllTables on the main thread, which Robolectric tests run on, so the call
    // is moved to the IO dispatcher and blocked on until every table is empty.
    runBlocking(Dispatchers.IO) { it.clearAllTables() }
}

fun repositoryOnEmptyDatabase() = FjordRepository(emptyDatabase().fjordDao())

/** Plays the host's part: a device's merged manifest would initialise WorkManager. */
fun initWorkManager() = WorkManagerTestInitHelper.initializeTestWorkManager(
    appContext, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
)

fun postedNotifications(): List<Notification> =
    shadowOf(appContext.getSystemService(NotificationManager::class.java)).allNotifications

/**
 * Gives null when the extra was never set; toString turns a styled CharSequence into plain text
 * for comparisons.
 */
val Notification.title: String? get() = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()
val Notification.text: String? get() = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()
