/*
 * Each run of this Job registers one shared screen-on receiver on the application context if none
 * exists yet, then calls it at once with a synthetic screen-on intent; scheduleJobPeriodic makes
 * the job recur.
 */
package si.meldalio.selfcare.Widget.JobDispatcher;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;

import java.util.concurrent.TimeUnit;

/**
 * Keeps the widgets fresh in the background: registers UnlockReceiver for screen-on (a receiver in
 * the manifest never gets SCREEN_ON) and asks the widgets to refresh.
 */
public class LockScreenJob extends Job {

    private static UnlockReceiver unlockReceiver;

    @Override
    @NonNull
    protected Result onRunJob(@NonNull Params params) {
        Context context = getContext().getApplicationContext();
        // The class lock keeps two overlapping runs from both registering a receiver.
        synchronized (LockScreenJob.class) {
            if (unlockReceiver == null) {
                unlockReceiver = new UnlockReceiver();
                context.registerReceiver(unlockReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
            }
        }
        // Calling onReceive directly runs the receiver's work on every job run, not only on a real
        // screen-on.
        unlockReceiver.onReceive(context, new Intent(Intent.ACTION_SCREEN_ON));
        return Result.SUCCESS;
    }

    public static void scheduleJobPeriodic() {
        // Every 15 minutes with a 5-minute flex; setUpdateCurrent replaces a job already scheduled
        // under this tag instead of adding a second one.
        new JobRequest.Builder("periodic_job_tag")
                .setPeriodic(TimeUnit.MINUTES.toMillis(15), TimeUnit.MINUTES.toMillis(5))
                .setUpdateCurrent(true)
                .build()
                .schedule();
    }
}
