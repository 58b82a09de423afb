package com.elrorio.util.task;

/**
 * A unit of work that can be run on a background thread.
 */
public interface Task extends Runnable {
}
