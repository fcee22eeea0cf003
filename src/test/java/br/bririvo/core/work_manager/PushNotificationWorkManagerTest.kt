/*
 * Runs PushNotificationWorkManager synchronously with a context that records
 * startForegroundService intents instead of starting anything, and checks the worker succeeds
 * after asking exactly once for PushNotificationService with the topic extra GENERAL.
 */
package br.bririvo.core.work_manager

import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent

import androidx.work.ListenableWorker
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestWorkerBuilder

import br.bririvo.core.services.PushNotificationService

import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*

@RunWith(RobolectricTestRunner::class)
class PushNotificationWorkManagerTest {
    @Test
    fun doWorkStartsTheServiceInTheForegroundWithTheCurrentTopic() {
        val started = mutableListOf<Intent>()
        val context = object : ContextWrapper(RuntimeEnvironment.getApplication()) {
            // Returning null skips a real service start; the also block keeps the intent for the
            // assertions.
            override fun startForegroundService(service: Intent): ComponentName? = null.also { started += service }
        }
        val worker = TestWorkerBuilder.from(context, PushNotificationWorkManager::class.java, SynchronousExecutor()).build()

        assertEquals(ListenableWorker.Result.success(), worker.doWork())
        assertEquals(PushNotificationService::class.java.name, started.single().component?.className)
        // GENERAL is the name of PushTopicProvider's current topic, passed as a string extra.
        assertEquals("GENERAL", started.single().getStringExtra("topic"))
    }
}
