package model;

/**
 * A scheduled job handed to an SDK task: the system's job parameters and the listener that the
 * task tells when its work is done.
 */
public class JobParameters {

    /** Told once the job's work is complete, with the job that completed. */
    public interface OnJobCompleteListener {
        void jobComplete(JobParameters jobParameters);
    }

    public final android.app.job.JobParameters params;
    public final OnJobCompleteListener jobCompleteListener;

    public JobParameters(android.app.job.JobParameters params, OnJobCompleteListener jobCompleteListener) {
        this.params = params;
        this.jobCompleteListener = jobCompleteListener;
    }
}
