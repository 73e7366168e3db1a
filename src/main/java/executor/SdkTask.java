package executor;

import android.content.Context;

import utils.CoreUtils;

/**
 * Base of the SDK tasks that work for one app id. A caller checks shouldRun() and calls execute(),
 * which returns taskResult (false until the task sets success) unless the task says otherwise.
 */
public abstract class SdkTask {
    protected final Context context;
    protected final String appId;
    protected final TaskResult taskResult;

    public SdkTask(Context context) {
        this.context = context;
        this.appId = CoreUtils.getAppId(context);
        this.taskResult = new TaskResult();
    }

    public abstract boolean shouldRun();

    public abstract String getTag();

    public abstract TaskResult execute();
}
