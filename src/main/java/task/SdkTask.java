package task;

import android.content.Context;

/**
 * Base of the SDK's background tasks. A caller checks isRunnable() and calls execute(), which does
 * the work and returns a result; taskResult is the result a task returns unless it builds its own.
 */
public abstract class SdkTask {
    protected Context context;
    protected TaskResult taskResult;

    public SdkTask(Context context) {
        this.context = context;
        this.taskResult = new TaskResult(false, null);
    }

    public abstract boolean isRunnable();

    public abstract String getTaskName();

    public abstract TaskResult execute();
}
