/*
 * Runs a background sync of an ACL route through JobScheduler. scheduleJob queues job 0 with the
 * route in its extras, to run only while charging on an unmetered network. onStartJob then runs
 * AclSyncer.Companion.work off the main thread in an AsyncTask, which reports to jobFinished. The
 * shared isWorking flag tells onStopJob whether a sync was in progress.
 */
package com.github.shadowsocks.acl;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PersistableBundle;

public class AclSyncerJobScheduler extends JobService {

    private boolean isWorking = false;
    private SyncTask syncTask;
    private static String KEY_ROUTE = "route";

    public static void scheduleJob(Context context, String route) {
        // getSystemService(Class) needs API 23, so older devices schedule nothing.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            PersistableBundle bundle = new PersistableBundle();
            bundle.putString(KEY_ROUTE,route);
            JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
            ComponentName serviceName = new ComponentName(context, AclSyncerJobScheduler.class);

            // The fixed id 0 makes a new schedule replace any pending job instead of adding a
            // second one.
            JobInfo.Builder builder = new JobInfo.Builder(0,serviceName);
            builder.setRequiresCharging(true)
            .setExtras(bundle)
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED);

            jobScheduler.schedule(builder.build());

        }
    }

    private class SyncTask extends AsyncTask<Void, Void, Boolean>{

        private JobParameters jobParameters;

        SyncTask(JobParameters jobParameters){
            this.jobParameters = jobParameters;
        }

        @Override
        public Boolean doInBackground(Void... voids) {
            isWorking = true;
            return AclSyncer.Companion.work(this.jobParameters.getExtras().getString(KEY_ROUTE));
        }

        @Override
        public void onPostExecute(Boolean result) {
            isWorking = false;
            // work answers true on success, so only a failed sync asks for a retry.
            jobFinished (this.jobParameters, !result);
        }
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        if (jobParameters.getExtras().getString(KEY_ROUTE) != null){
            syncTask = new SyncTask(jobParameters);
            syncTask.execute();
        }
        // Returning true tells the system the work goes on in the task, which calls jobFinished
        // itself.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // A stop during a sync cancels it, so it never finishes the stopped job, and asks for
        // rescheduling.
        if (syncTask != null) syncTask.cancel(true);
        return isWorking;
    }


}
