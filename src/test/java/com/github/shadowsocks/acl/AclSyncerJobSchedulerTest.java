/*
 * Checks two things about AclSyncerJobScheduler. First, scheduling a route leaves exactly one
 * pending job aimed at the scheduler service itself. Second, running that job syncs the route and
 * finishes without asking for a reschedule. The pending job's extras are fed back through a
 * hand-built JobParameters, and the test pumps the main looper until the shadow reports the job
 * finished, for at most ten seconds.
 */
package com.github.shadowsocks.acl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AclSyncerJobSchedulerTest {

    @Test
    public void scheduledJobCarriesTheRouteAndItsRunSyncsAndFinishes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AclSyncerJobScheduler.scheduleJob(app, "bypass-china");
        List<JobInfo> jobs = app.getSystemService(JobScheduler.class).getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertEquals(new ComponentName(app, AclSyncerJobScheduler.class), jobs.get(0).getService());

        AclSyncerJobScheduler service = Robolectric.setupService(AclSyncerJobScheduler.class);
        // Only the pending job's extras are real here, since they carry the route; the other
        // constructor arguments are nulls, zeros and false.
        JobParameters params = new JobParameters(null, null, 0, jobs.get(0).getExtras(), null, null, 0,
                false, false, false, null, null, null);
        // Under the JobService contract, returning true means the work goes on after onStartJob
        // returns and jobFinished is called later.
        assertTrue(service.onStartJob(params));
        long deadline = System.currentTimeMillis() + 10_000;
        // Each pass idles the main looper so that anything posted there runs. The deadline bounds
        // a hang to ten seconds, after which the assertion below fails.
        while (!shadowOf(service).getIsJobFinished() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(shadowOf(service).getIsJobFinished());
        assertFalse(shadowOf(service).getIsRescheduleNeeded());
        assertEquals("bypass-china", AclSyncer.Companion.getSyncedRoute());
    }
}
