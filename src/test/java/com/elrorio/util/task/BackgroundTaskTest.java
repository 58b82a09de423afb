/*
 * Exercises BackgroundTask through a Job whose execute blocks on a latch and may throw a preset
 * exception, and a Log listener that records callbacks as strings. Tests run the task on its own
 * thread or call run directly. They check running and done status, timed waits, listener order on
 * success and failure, reset before a second run, cancel ending join, and an interrupted join. The
 * started latch signals that execute has begun, and the go latch releases it.
 */
package com.elrorio.util.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.jupiter.api.Test;

class BackgroundTaskTest {

  static class Job extends BackgroundTask {
    final CountDownLatch started = new CountDownLatch(1);
    final CountDownLatch go = new CountDownLatch(1);
    /**
     * Null means execute returns normally.
     */
    final Exception failure;

    Job(Exception failure) {
      super("job");
      this.failure = failure;
    }

    protected void execute() throws Exception {
      started.countDown();
      // Blocks until the test counts down go, so a test calling run on its own thread must release
      // go first or run never returns.
      go.await();
      if (failure != null) throw failure;
    }
  }

  static class Log implements TaskListener {
    /**
     * Synchronized because callbacks may arrive on the task's thread while the test thread reads
     * the list.
     */
    final List<String> events = Collections.synchronizedList(new ArrayList<>());

    public void taskStarted(Task task) {
      events.add("started");
    }

    public void taskFailed(Task task, Throwable cause) {
      events.add("failed " + cause.getMessage());
    }

    public void taskDone(Task task) {
      events.add("done");
    }
  }

  @Test
  void runsOnAThreadWithListenerCallbacks() throws Exception {
    Job job = new Job(null);
    Log log = new Log();
    job.setListener(log);
    Thread thread = new Thread(job);
    thread.start();
    // Waiting for started before checking isRunning avoids racing the new thread's start.
    job.started.await();
    assertTrue(job.isRunning());
    // With go still closed, the 20 ms wait times out and returns false.
    assertFalse(job.waitFor(20));
    job.go.countDown();
    assertTrue(job.waitFor(0));
    job.join();
    assertFalse(job.isRunning());
    thread.join();
    assertEquals(List.of("started", "done"), log.events);
  }

  @Test
  void failuresAreReportedAndCancelEndsJoin() throws Exception {
    Job job = new Job(new IOException("boom"));
    job.go.countDown();
    // The IOException is not rethrown to the caller of run, and the task still ends up done.
    job.run();
    assertTrue(job.isDone());
    Log log = new Log();
    job.setListener(log);
    // reset clears done so run can execute again, and the listener set before reset is still used.
    job.reset();
    assertFalse(job.isDone());
    job.run();
    // On failure the listener sees the exception message, and done still follows.
    assertEquals(List.of("started", "failed boom", "done"), log.events);

    Job idle = new Job(null);
    // A task that was never run doesn't finish, so the timed wait returns false; cancel then makes
    // join throw instead of waiting.
    assertFalse(idle.awaitDone(10));
    idle.cancel();
    assertThrows(TaskCancelledException.class, idle::join);
  }

  @Test
  void verboseTaskRunsWithoutListener() {
    BackgroundTask.verbose = true;
    try {
      Job ok = new Job(null);
      ok.go.countDown();
      // With verbose on and no listener, both the normal and the failing run complete without
      // throwing.
      assertDoesNotThrow(ok::run);
      Job failing = new Job(new IOException("boom"));
      failing.go.countDown();
      assertDoesNotThrow(failing::run);
      assertTrue(failing.isDone());
    } finally {
      BackgroundTask.verbose = false;
    }
  }

  @Test
  void interruptEndsJoinAndKeepsTheStatus() throws Exception {
    Job idle = new Job(null);
    AtomicReference<Object> outcome = new AtomicReference<>();
    Thread waiter = new Thread(() -> {
      try {
        idle.join();
        outcome.set("returned");
      } catch (TaskCancelledException e) {
        outcome.set(Thread.currentThread().isInterrupted());
      }
    });
    waiter.start();
    // An interrupt during join should end it with TaskCancelledException, and the catch records
    // whether the interrupt flag is still set.
    waiter.interrupt();
    waiter.join(2000);
    // If the interrupt did not end join, cancel releases the waiter so the test cannot hang.
    idle.cancel();
    waiter.join();
    assertEquals(true, outcome.get());
  }
}
