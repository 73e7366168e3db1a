package executor;

import android.content.Context;

/**
 * Base of the in-app module's tasks. A caller constructs one with a Context and calls execute(),
 * which returns taskResult (false until the task sets success) unless the task says otherwise.
 */
public abstract class BaseTask {
    protected final Context context;
    protected final TaskResult taskResult;

    public BaseTask(Context context) {
        this.context = context;
        this.taskResult = new TaskResult();
    }

    /** Whether the task should run ahead of queued work. */
    public abstract boolean isImmediate();

    public abstract String getTaskName();

    public abstract TaskResult execute();
}
