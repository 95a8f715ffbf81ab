/*
 * Boots MainActivity under Robolectric and, when the environment variables are set, makes a local
 * server the selected one. It then forces one run of the periodic check through the WorkManager
 * test driver. Finally it prints the notifications, servers and uptime log that the run left
 * behind.
 */
package nu.brivotra.fjord

import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import nu.brivotra.fjord.data.FjordDatabase
import nu.brivotra.fjord.data.FjordRepository
import nu.brivotra.fjord.data.ServerEntity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app under Robolectric, its host, and prints what it did (README: `mvn -B test -Dtest=StartApp`).
 * FJORD_SERVER (with FJORD_TOKEN, FJORD_PSK) points it at a server on this machine. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() = runBlocking {
        initWorkManager()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val repository = FjordRepository(FjordDatabase.getInstance(appContext).fjordDao())
        // onCreate inserts the default server on a background coroutine; waiting for it keeps that
        // insert ahead of the save below.
        withTimeout(5_000) { repository.selectedServer.first { it != null } }

        System.getenv("FJORD_SERVER")?.let { url ->
            // As the settings screen would save it.
            repository.saveServer(
                ServerEntity(
                    name = "Servidor local", url = url, isSelected = true,
                    customUserAgent = System.getenv("FJORD_TOKEN").orEmpty(),
                    sharedSecretHex = System.getenv("FJORD_PSK").orEmpty()
                )
            )
        }

        // The period of the work MainActivity scheduled has passed: WorkManager runs it again.
        val workManager = WorkManager.getInstance(appContext)
        // single(): under the KEEP policy, exactly one work item exists for this name.
        val work = workManager.getWorkInfosForUniqueWork(MainActivity.WORK_NAME).get().single()
        val triggered = System.currentTimeMillis()
        // Marks the period as elapsed, so the worker runs now rather than after 15 minutes.
        WorkManagerTestInitHelper.getTestDriver(appContext)!!.setPeriodDelayMet(work.id)
        withTimeout(60_000) {
            // A periodic run ends back in ENQUEUED; a next schedule time a full interval past the
            // trigger tells the finished run apart from the earlier state.
            workManager.getWorkInfoByIdFlow(work.id).first {
                it!!.state == WorkInfo.State.ENQUEUED &&
                    it.nextScheduleTimeMillis >= triggered + it.periodicityInfo!!.repeatIntervalMillis
            }
        }

        postedNotifications().forEach { println("Notification: ${it.title} | ${it.text} | number ${it.number}") }
        repository.allServers.first().forEach { println("Server: ${it.name} ${it.url} selected=${it.isSelected}") }
        println("Newest uptime log: ${repository.uptimeLogs.first().firstOrNull()}")
    }
}
