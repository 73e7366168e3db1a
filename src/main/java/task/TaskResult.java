package task;

/**
 * What a task hands back from execute(): whether it succeeded and an optional payload.
 */
public class TaskResult {
    private final boolean isSuccess;
    private final Object payload;

    public TaskResult(boolean isSuccess, Object payload) {
        this.isSuccess = isSuccess;
        this.payload = payload;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public Object getPayload() {
        return payload;
    }
}
