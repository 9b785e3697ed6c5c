package exception;

/**
 * Thrown when the user cancels a task, which is not an error.
 */
public class TaskCancelledException
    extends AppException {

    private static final String TASK_CANCELLED_STR = "The task was cancelled by the user.";

    /**
     * Creates an exception for a task that the user cancelled.
     */
    public TaskCancelledException() {
        super(() -> TASK_CANCELLED_STR);
    }
}
