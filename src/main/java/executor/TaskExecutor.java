package executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import logger.Logger;

/**
 * Runs submitted tasks one after another on a single background thread, in the order they were
 * submitted. A task that throws is logged and the next one runs.
 */
public class TaskExecutor {

    private static final TaskExecutor instance = new TaskExecutor();

    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "sdk-task-executor");
        thread.setDaemon(true);
        return thread;
    });

    public static TaskExecutor getInstance() {
        return instance;
    }

    public void submit(final Task task) {
        if (task == null) {
            return;
        }
        executor.submit(() -> {
            try {
                task.execute();
            } catch (Throwable t) {
                Logger.error("TaskExecutor submit() : task failed", t);
            }
        });
    }
}
