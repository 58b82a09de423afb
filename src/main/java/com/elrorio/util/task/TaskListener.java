package com.elrorio.util.task;

/**
 * Receives the state changes of a {@link Task}.
 */
public interface TaskListener {

    void taskStarted(Task task);

    void taskFailed(Task task, Throwable cause);

    void taskDone(Task task);
}
