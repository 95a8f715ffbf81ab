/*
 * Runs on every onCreate. It starts an IO coroutine that makes sure a default server exists. It
 * schedules FjordNotificationWorker as unique periodic WorkManager work. On Android 13 and later
 * it also asks for the notification permission if that is not yet granted.
 */
package nu.brivotra.fjord

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import nu.brivotra.fjord.data.FjordDatabase
import nu.brivotra.fjord.data.FjordRepository
import nu.brivotra.fjord.worker.FjordNotificationWorker

/**
 * Sets the app going: the default server exists, and the background check runs periodically.
 */
class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val repository = FjordRepository(FjordDatabase.getInstance(this).fjordDao())
        // The scope is not tied to the activity, so onCreate returns before the insert finishes;
        // MainActivityTest waits for the server for that reason.
        CoroutineScope(Dispatchers.IO).launch { repository.ensureDefaultServer() }

        val request = PeriodicWorkRequestBuilder<FjordNotificationWorker>(15, TimeUnit.MINUTES).build()
        // KEEP leaves a check that is already scheduled untouched, so recreating the activity
        // never resets its 15-minute period.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request
        )

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
    }

    companion object {
        const val WORK_NAME = "fjord_background_check"
    }
}
