package com.fenvidex.phone2crm;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Robolectric's JobScheduler keeps the job and drops its work: this one keeps the work too,
 * and runAll() hands it to the app's JobIntentServices the way the system would.
 * Set for every test in robolectric.properties.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class WorkQueue extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    /**
     * Static, so it is shared by every scheduler instance; TestSupport clears it after each test.
     */
    private static final Deque<Object[]> queue = new ArrayDeque<>();

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem work) {
        // Keeps the service's class name and the work's intent, in enqueue order.
        queue.add(new Object[]{job.getService().getClassName(), work.getIntent()});
        // Super still records the job, as Robolectric would.
        return super.enqueue(job, work);
    }

    public static int pending() {
        return queue.size();
    }

    public static void clear() {
        queue.clear();
    }

    public static void runAll() {
        // Oldest first; work enqueued while running is also run before this returns.
        while (!queue.isEmpty()) {
            Object[] w = queue.removeFirst();
            Intent intent = (Intent) w[1];
            // Each item gets a new service; any service other than LineService goes to
            // BackgroundServiceJobIntent.
            if (LineService.class.getName().equals(w[0]))
                Robolectric.buildService(LineService.class).create().get().onHandleWork(intent);
            else
                Robolectric.buildService(BackgroundServiceJobIntent.class).create().get().onHandleWork(intent);
        }
    }
}
