/*
 * On each run this job re-registers, through AlarmStateManager, every alarm instance the
 * unfiltered query returns, then has it work out the next alarm. All of this happens synchronously
 * inside onStartJob.
 */
package com.evrarel.next.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.evrarel.next.bean.AlarmInstance;
import com.evrarel.next.core.AlarmInstanceDao;
import com.evrarel.next.receiver.AlarmStateManager;

import java.util.List;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class JobSchedulerService extends JobService {
    public JobSchedulerService() {
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        // A null selection with no arguments leaves the query unfiltered.
        final List<AlarmInstance> alarmInstances = AlarmInstanceDao.query(getContentResolver(), null, new String[0]);
        for (AlarmInstance alarmInstance : alarmInstances) {
            AlarmStateManager.registerInstance(this, alarmInstance, false);

        }
        AlarmStateManager.updateNextAlarm(this);
        // All work is done here, so the job is finished and its wake lock let go.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // No reschedule is asked for if the system stops the job early.
        return false;
    }
}
