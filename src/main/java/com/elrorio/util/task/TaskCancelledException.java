package com.elrorio.util.task;

/**
 * Thrown when a task being joined has been cancelled.
 */
public class TaskCancelledException extends Exception {

    public TaskCancelledException() {
    }
}
