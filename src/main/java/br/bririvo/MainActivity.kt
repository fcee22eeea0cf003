/*
 * Enqueues the periodic push worker under a unique name and, on Android 13 and later, asks for the
 * notification permission each time the activity is created.
 */
package br.bririvo

import android.app.Activity
import android.os.Build
import android.os.Bundle

import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import br.bririvo.core.work_manager.PushNotificationWorkManager

import java.util.concurrent.TimeUnit

class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 15 minutes: WorkManager's floor and the service's wake lock timeout.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "PushNotificationWorkManager",
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(PushNotificationWorkManager::class.java, 15, TimeUnit.MINUTES).build(),
        )

        // showNotification posts nothing without this permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(arrayOf("android.permission.POST_NOTIFICATIONS"), 0)
        }
    }
}
