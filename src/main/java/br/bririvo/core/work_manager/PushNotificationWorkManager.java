/*
 * A WorkManager job that, each time it runs, starts PushNotificationService with the current push
 * topic's name in the "topic" extra and reports success.
 */
package br.bririvo.core.work_manager;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import br.bririvo.core.services.PushNotificationService;

import topics.PushTopicProvider;

public final class PushNotificationWorkManager extends Worker {
    public final Context context;

    public PushNotificationWorkManager(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
    }

    @Override
    public ListenableWorker.Result doWork() {
        Intent intent = new Intent(this.context, PushNotificationService.class);
        // The topic is read on every run, so a change to the provider's current topic takes effect
        // at the next run.
        intent.putExtra("topic", PushTopicProvider.INSTANCE.getCurrentTopic().name());
        // From API 26 the platform limits background service starts, so the foreground variant is
        // used there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.context.startForegroundService(intent);
        } else {
            this.context.startService(intent);
        }
        // Success is reported as soon as the start is requested, whatever the service does
        // afterwards.
        return ListenableWorker.Result.success();
    }
}
