package executor;

/** A piece of work that runs on the TaskExecutor, off the caller's thread. */
public interface Task {
    void execute();
}
