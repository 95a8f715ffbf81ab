/*
 * Runs MainActivity.onCreate under Robolectric and checks both its effects: the default server
 * with its bookmark, and the unique periodic work.
 */
package nu.brivotra.fjord

import androidx.work.WorkManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import nu.brivotra.fjord.data.FjordRepository
import nu.brivotra.fjord.worker.FjordNotificationWorker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startCreatesDefaultServerAndSchedulesTheBackgroundCheck() = runBlocking {
        val db = emptyDatabase()
        initWorkManager()

        // The activity writes through FjordDatabase.getInstance while the reads below go through
        // db, so the wait ends only if both are the same database.
        Robolectric.buildActivity(MainActivity::class.java).setup()

        val repository = FjordRepository(db.fjordDao())
        // The insert runs on a background coroutine, hence the wait for a non-null selection.
        val selected = withTimeout(5_000) { repository.selectedServer.first { it != null } }
        assertEquals("Fjord Server", selected!!.name)
        assertEquals(listOf(selected.id), repository.allBookmarks.first().map { it.serverId })

        val work = WorkManager.getInstance(appContext).getWorkInfosForUniqueWork(MainActivity.WORK_NAME).get()
        assertEquals(1, work.size)
        assertTrue(FjordNotificationWorker::class.java.name in work[0].tags)
        assertNotNull(work[0].periodicityInfo)
    }
}
