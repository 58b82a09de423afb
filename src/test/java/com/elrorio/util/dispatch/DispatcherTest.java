/*
 * Tests Dispatcher's two delivery modes. An Event goes to every handler registered for its exact
 * class and then to the interceptors, while a Message is offered to its handlers in order until
 * one returns true, and onUnhandled runs when none does. A Dispatcher built with a parent delivers
 * to its own handlers first, then to the parent's. Each handler adds a tag to a list on the event
 * or message, so the list shows the order of delivery.
 */
package com.elrorio.util.dispatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class DispatcherTest {

  interface PingHandler extends EventHandler {
    void ping(Ping ping);
  }

  /**
   * Ping chooses the handler method it is given to, and seen collects the handlers' tags in the
   * order they ran.
   */
  static class Ping extends Event<PingHandler> {
    final List<String> seen = new ArrayList<>();

    public void deliverTo(PingHandler handler, Dispatcher dispatcher) {
      handler.ping(this);
    }
  }

  /**
   * A subclass with no handlers of its own shows that handlers registered for Ping are not used
   * for it.
   */
  static class LoudPing extends Ping {
  }

  interface AskHandler extends MessageHandler {
    boolean ask(Ask ask);
  }

  static class Ask extends Message<AskHandler> {
    final List<String> seen = new ArrayList<>();
    boolean unhandled;

    /**
     * The boolean reports whether the handler took the message, and false lets it pass to the next
     * handler.
     */
    public boolean offerTo(AskHandler handler, Dispatcher dispatcher) {
      return handler.ask(this);
    }

    /**
     * Sets a flag so a test can see that no handler took the message.
     */
    public void onUnhandled() {
      unhandled = true;
    }
  }

  /**
   * Combining Interceptor with PingHandler lets one lambda be registered as an interceptor for
   * Ping.
   */
  interface PingInterceptor extends Interceptor, PingHandler {
  }

  @Test
  void eventsReachEveryHandlerAndMessagesTheFirstTaker() throws Exception {
    Dispatcher dispatcher = new Dispatcher("root");
    dispatcher.addEventHandler(ping -> ping.seen.add("a"), Ping.class);
    dispatcher.addEventHandler(ping -> ping.seen.add("b"), Ping.class);
    // Although it sees every Ping, the interceptor's tag comes after both handlers' tags in the
    // expected list.
    dispatcher.addInterceptor(Ping.class, (PingInterceptor) ping -> ping.seen.add("spy"));
    assertEquals(List.of("a", "b", "spy"), dispatcher.dispatchEvent(new Ping()).seen);
    Dispatcher child = new Dispatcher("child", dispatcher);
    child.addEventHandler(ping -> ping.seen.add("child"), Ping.class);
    assertEquals(List.of("child", "a", "b", "spy"), child.dispatchEvent(new Ping()).seen);

    dispatcher.addMessageHandler(ask -> { ask.seen.add("1"); return false; }, Ask.class);
    // List.add returns true, so handler 2 takes the message and handler 3 is never offered it.
    dispatcher.addMessageHandler(ask -> ask.seen.add("2"), Ask.class);
    dispatcher.addMessageHandler(ask -> ask.seen.add("3"), Ask.class);
    Ask ask = dispatcher.dispatchMessage(new Ask());
    assertEquals(List.of("1", "2"), ask.seen);
    assertFalse(ask.unhandled);

    IllegalStateException boom = new IllegalStateException("boom");
    Dispatcher failing = new Dispatcher();
    failing.addMessageHandler(a -> { throw boom; }, Ask.class);
    Ask failed = new Ask();
    // A runtime failure in a message handler comes out as a ProcessException, with the thrown
    // exception as its cause and the message as its context.
    ProcessException e = assertThrows(ProcessException.class, () -> failing.dispatchMessage(failed));
    assertSame(boom, e.getCause());
    assertSame(failed, e.getContext());
    // wrap returns a ProcessException unchanged and wraps any other throwable with the given
    // context.
    assertSame(e, ProcessException.wrap(failed, e));
    assertSame(failed, ProcessException.wrap(failed, new IOException()).getContext());
  }

  @Test
  void handlersAreKeptByExactTypeInOrder() throws Exception {
    Dispatcher dispatcher = new Dispatcher();
    assertNull(dispatcher.getHandlers(Ping.class));
    assertTrue(dispatcher.dispatchMessage(new Ask()).unhandled);

    PingHandler a = ping -> ping.seen.add("a");
    PingHandler b = ping -> ping.seen.add("b");
    PingHandler c = ping -> ping.seen.add("c");
    dispatcher.addEventHandler(a, Ping.class);
    dispatcher.addEventHandler(b, Ping.class);
    dispatcher.addEventHandler(c, Ping.class);
    // The list fetched before the removal still holds all three handlers afterwards, so later
    // changes do not reach a list already handed out.
    List<PingHandler> before = dispatcher.getHandlers(Ping.class);
    dispatcher.removeEventHandler(b, Ping.class);
    assertEquals(List.of(a, c), dispatcher.getHandlers(Ping.class));
    assertEquals(List.of(a, b, c), before);
    assertTrue(dispatcher.dispatchEvent(new LoudPing()).seen.isEmpty());
    dispatcher.removeEventHandler(a, Ping.class);
    dispatcher.removeEventHandler(c, Ping.class);
    // Once the last handler of a class is removed, getHandlers gives null again, as it does for a
    // class never registered.
    assertNull(dispatcher.getHandlers(Ping.class));
  }

  // An event reaches every handler: a throwing one does not keep it from the rest.
  @Test
  void aFailingEventHandlerDoesNotStopTheDelivery() {
    Dispatcher dispatcher = new Dispatcher();
    dispatcher.addEventHandler(ping -> { throw new IllegalStateException(); }, Ping.class);
    dispatcher.addEventHandler(ping -> ping.seen.add("late"), Ping.class);
    assertEquals(List.of("late"), dispatcher.dispatchEvent(new Ping()).seen);
  }
}
