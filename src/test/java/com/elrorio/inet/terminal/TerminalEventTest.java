/*
 * Checks that each terminal event, through accept, reaches the listener method for its own kind,
 * and that the event constructors refuse null arguments. The first test records each delivered
 * event in a list kept per kind, so a wrong route would show as an event in the other list or as
 * an empty list.
 */
package com.elrorio.inet.terminal;

import static org.junit.jupiter.api.Assertions.*;

import com.elrorio.inet.terminal.events.CommandEvent;
import com.elrorio.inet.terminal.events.ExceptionEvent;
import com.elrorio.inet.terminal.events.TerminalEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class TerminalEventTest {

    @Test
    void eventsReachTheirListenerMethod() {
        List<TerminalEvent> commands = new ArrayList<>();
        List<TerminalEvent> exceptions = new ArrayList<>();
        // The anonymous listener overrides the two callbacks, and each appends to its own list, so
        // the lists show which method an event's accept chose.
        TerminalListener listener = new TerminalListener() {
            public void onCommandEvent(CommandEvent event) {
                commands.add(event);
            }

            public void onExceptionEvent(ExceptionEvent event) {
                exceptions.add(event);
            }
        };
        CommandEvent command = new CommandEvent("c", "v");
        IOException failure = new IOException("lost");
        ExceptionEvent exception = new ExceptionEvent(failure);
        command.accept(listener);
        exception.accept(listener);
        // List.of with one element checks that the event arrived, that it arrived once, and that
        // it arrived only in the list for its own kind.
        assertEquals(List.of(command), commands);
        assertEquals(List.of(exception), exceptions);
        assertEquals("v", command.getValue());
        // assertSame, not assertEquals: the event must hand back the very exception object it was
        // built with.
        assertSame(failure, exception.getException());
    }

    // The null-argument message is an emptied literal: the exception is thrown with an empty message.
    @Test
    void nullArgumentsAreRefusedWithAnEmptyMessage() {
        assertEquals("", assertThrows(NullPointerException.class, () -> new CommandEvent(null, "v")).getMessage());
        assertThrows(NullPointerException.class, () -> new CommandEvent("c", null));
        assertEquals("", assertThrows(NullPointerException.class, () -> new ExceptionEvent(null)).getMessage());
    }
}
