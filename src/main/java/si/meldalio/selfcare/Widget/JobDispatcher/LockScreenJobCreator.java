/*
 * Creates a new LockScreenJob for the job library from a job tag; both known tags yield the same
 * job type, and any other tag yields null.
 */
package si.meldalio.selfcare.Widget.JobDispatcher;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

public class LockScreenJobCreator implements JobCreator {

    @Override
    public Job create(String tag) {
        switch (tag) {
            case "immediate_job_tag":
                return new LockScreenJob();
            case "periodic_job_tag":
                return new LockScreenJob();
            default:
                return null;
        }
    }
}
