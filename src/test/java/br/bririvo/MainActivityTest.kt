/*
 * Launches MainActivity under Robolectric with a test WorkManager and checks that the enqueued
 * work starts the push service, that the notification permission is requested, and that a relaunch
 * keeps the same work.
 */
package br.bririvo

import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper

import br.bririvo.core.services.PushNotificationService

import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launchEnqueuesWorkThatStartsTheServiceAndAsksForNotifications() {
        val app = RuntimeEnvironment.getApplication()
        // Must come before the activity is built, since onCreate calls WorkManager.getInstance.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        // Passes only if the test WorkManager already ran the enqueued work during activity setup.
        assertEquals(PushNotificationService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        assertArrayEquals(
            arrayOf("android.permission.POST_NOTIFICATIONS"),
            shadowOf(activity).lastRequestedPermission.requestedPermissions,
        )

        // A second launch keeps the work already enqueued.
        val work = { WorkManager.getInstance(app).getWorkInfosForUniqueWork("PushNotificationWorkManager").get().single().id }
        // The single call fails if a relaunch enqueued a second request.
        val first = work()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(first, work())
    }
}
