package executor;

/** What a task's execute() hands back: whether it succeeded, and an optional payload. */
public class TaskResult {
    private boolean isSuccess;
    private Object payload;

    public TaskResult() {
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public void setSuccess(boolean success) {
        isSuccess = success;
    }

    public Object getPayload() {
        return payload;
    }

    public void setPayload(Object payload) {
        this.payload = payload;
    }

    @Override
    public String toString() {
        return "TaskResult{isSuccess=" + isSuccess + ", payload=" + payload + "}";
    }
}
