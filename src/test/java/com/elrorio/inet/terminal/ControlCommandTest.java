/*
 * Executes terminal control commands directly against a fresh Terminal and checks cells, cursor,
 * tab stops, modes and character sets afterwards. The screen is 24 rows by 80 columns with 1-based
 * positions, as the counts below show. fill and blanks let each step start from a full screen and
 * count the cells that are no longer 'x'. The last test sends commands into a byte buffer and
 * checks their text.
 */
package com.elrorio.inet.terminal;

import static org.junit.jupiter.api.Assertions.*;

import com.elrorio.inet.terminal.commands.*;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class ControlCommandTest {

    /**
     * JUnit creates a new instance per test, so each test gets its own terminal writing into an
     * unread buffer.
     */
    private final Terminal terminal = new Terminal(new ByteArrayOutputStream());
    private final Screen screen = terminal.getScreen();

    // Fills every cell with 'x' and puts the cursor at (row, col).
    private void fill(int row, int col) {
        for (char[] line : screen.lines) {
            Arrays.fill(line, 'x');
        }
        // Sets the cursor fields directly; the tests pass 1-based row and column values.
        screen.getCursor().row = row;
        screen.getCursor().col = col;
    }

    private int blanks() {
        int n = 0;
        for (int row = 1; row <= 24; row++) {
            n += screen.getLine(row).replace("x", "").length();
        }
        return n;
    }

    /**
     * With the cursor at row 2, column 5, erasing to the end keeps row 1 and columns 1 to 4 of row
     * 2, which is 80 + 4 = 84 cells, so 1920 - 84 = 1836 become blank. Erasing to the cursor
     * clears 80 + 5 = 85 cells, including the cursor cell. Erasing the whole screen leaves the
     * cursor row alone.
     */
    @Test
    void eraseCommandsBlankFromCursorToTheRequestedEnd() {
        fill(2, 5);
        EDCommand.getInstance().execute(null, terminal);
        assertEquals('x', screen.getChar(2, 4));
        assertEquals(24 * 80 - 84, blanks());
        fill(2, 5);
        EDCommand.getInstance().execute(new int[] {1}, terminal);
        assertEquals(' ', screen.getChar(1, 1));
        assertEquals('x', screen.getChar(2, 6));
        assertEquals(85, blanks());
        fill(2, 5);
        EDCommand.getInstance().execute(new int[] {2}, terminal);
        assertEquals(24 * 80, blanks());
        assertEquals(2, screen.getCursor().row());
        fill(2, 5);
        EESCommand.getInstance().execute(null, terminal);
        assertEquals(24 * 80 - 84, blanks());

        // EL works on the cursor row only: code 0 or an empty array blanks columns 5 to 80, code 1
        // blanks columns 1 to 5, and code 2 blanks all 80. EEL acts like code 0 and touches no
        // other row.
        fill(3, 5);
        ELCommand.getInstance().execute(new int[0], terminal);
        assertEquals("xxxx" + " ".repeat(76), screen.getLine(3));
        fill(3, 5);
        ELCommand.getInstance().execute(new int[] {1}, terminal);
        assertEquals("     " + "x".repeat(75), screen.getLine(3));
        fill(3, 5);
        ELCommand.getInstance().execute(new int[] {2}, terminal);
        assertEquals(80, blanks());
        fill(3, 5);
        EELCommand.getInstance().execute(null, terminal);
        assertEquals("xxxx" + " ".repeat(76), screen.getLine(3));
        assertEquals(76, blanks());
    }

    @Test
    void indexCommandsMoveTheCursorAndScrollAtTheEdges() {
        // From row 23, IND moves to row 24. At row 24 it scrolls: the 'b' in lines[23], which is
        // row 24, ends up on row 23, and a blank row 24 appears.
        fill(23, 7);
        screen.lines[23][0] = 'b';
        INDCommand.getInstance().execute(null, terminal);
        assertEquals(24, screen.getCursor().row());
        INDCommand.getInstance().execute(null, terminal);
        assertEquals(24, screen.getCursor().row());
        assertEquals('b', screen.getChar(23, 1));
        assertEquals(" ".repeat(80), screen.getLine(24));

        // RI mirrors IND: row 2 to row 1, then at the top the screen scrolls down, moving the 't'
        // from row 1 to row 2 and blanking row 1.
        fill(2, 7);
        screen.lines[0][0] = 't';
        RICommand.getInstance().execute(null, terminal);
        RICommand.getInstance().execute(null, terminal);
        assertEquals(1, screen.getCursor().row());
        assertEquals('t', screen.getChar(2, 1));
        assertEquals(" ".repeat(80), screen.getLine(1));

        fill(5, 7);
        // NEL goes down one row and back to column 1.
        NELCommand.getInstance().execute(null, terminal);
        assertEquals(6, screen.getCursor().row());
        assertEquals(1, screen.getCursor().column());
    }

    @Test
    void tabCommandsSetAndClearStopsWithoutTouchingCells() {
        // Default stops at 9 and 17 but not at 12.
        assertTrue(screen.isTabStop(9));
        assertTrue(screen.isTabStop(17));
        assertFalse(screen.isTabStop(12));
        fill(1, 12);
        // HTS adds a stop at the cursor column, 12; a full-screen erase afterwards leaves the
        // stops untouched.
        HTSCommand.getInstance().execute(null, terminal);
        assertTrue(screen.isTabStop(12));
        EDCommand.getInstance().execute(new int[] {2}, terminal);
        assertTrue(screen.isTabStop(12));
        // TBC with no parameters clears only the stop at the cursor column, as does code 0; code 3
        // clears every stop in columns 1 to 80.
        TBCCommand.getInstance().execute(null, terminal);
        assertFalse(screen.isTabStop(12));
        assertTrue(screen.isTabStop(9));
        screen.getCursor().col = 9;
        TBCCommand.getInstance().execute(new int[] {0}, terminal);
        assertFalse(screen.isTabStop(9));
        assertTrue(screen.isTabStop(17));
        TBCCommand.getInstance().execute(new int[] {3}, terminal);
        for (int col = 1; col <= 80; col++) {
            assertFalse(screen.isTabStop(col));
        }
    }

    @Test
    void modeCommandsSetAndResetTheFlags() {
        // SM without parameters, and with 5, changes none of these flags and leaves the cursor on
        // row 4.
        fill(4, 4);
        SMCommand.getInstance().execute(null, terminal);
        SMCommand.getInstance().execute(new int[] {5}, terminal);
        assertFalse(screen.isOriginMode() || terminal.isAutoWrapMode() || terminal.isLNMMode());
        assertEquals(4, screen.getCursor().row());
        // Setting 6 turns on origin mode and homes the cursor to row 1, column 1; several
        // parameters in one call, 7 and 20, are all applied.
        SMCommand.getInstance().execute(new int[] {6}, terminal);
        assertTrue(screen.isOriginMode());
        assertEquals(1, screen.getCursor().row());
        assertEquals(1, screen.getCursor().column());
        assertFalse(terminal.isAutoWrapMode());
        SMCommand.getInstance().execute(new int[] {7, 20}, terminal);
        assertTrue(terminal.isAutoWrapMode() && terminal.isLNMMode());

        // RM with no parameters leaves origin mode set; 6 and 7 reset origin and autowrap but not
        // LNM, and resetting 2 turns VT52 mode on.
        RMCommand.getInstance().execute(null, terminal);
        assertTrue(screen.isOriginMode());
        RMCommand.getInstance().execute(new int[] {6, 7}, terminal);
        assertFalse(screen.isOriginMode() || terminal.isAutoWrapMode());
        assertTrue(terminal.isLNMMode());
        RMCommand.getInstance().execute(new int[] {20}, terminal);
        assertFalse(terminal.isLNMMode() || terminal.isVT52Mode());
        RMCommand.getInstance().execute(new int[] {2}, terminal);
        assertTrue(terminal.isVT52Mode());
    }

    @Test
    void characterSetCommandsDesignateG0G1AndTheGraphicsSet() {
        // The terminal starts out with the ASCII set in use.
        USAscii ascii = USAscii.getInstance();
        SpecialGraphic graphic = SpecialGraphic.getInstance();
        assertSame(ascii, terminal.getCharSet());
        // SCSG00 and SCSG10 designate the graphics set into G0 and G1; the B variants put ASCII
        // back.
        SCSG00Command.getInstance().execute(null, terminal);
        SCSG10Command.getInstance().execute(null, terminal);
        assertSame(graphic, terminal.getG0());
        assertSame(graphic, terminal.getG1());
        SCSG0BCommand.getInstance().execute(null, terminal);
        assertSame(ascii, terminal.getG0());
        SCSG1BCommand.getInstance().execute(null, terminal);
        assertSame(ascii, terminal.getG1());
        // Designation alone does not change the set in use; GM switches it to the graphics set.
        assertSame(ascii, terminal.getCharSet());
        GMCommand.getInstance().execute(null, terminal);
        assertSame(graphic, terminal.getCharSet());
    }

    // The sequences' emptied literals (CANONICAL_FORM, prefix) stop this job: no introducer is sent.
    @Test
    void sendEmitsParametersAndFinalCharacterButNoEmptiedIntroducer() {
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        Terminal output = new Terminal(sent);
        EDCommand.getInstance().send(new int[] {1, 2}, output);
        ELCommand.getInstance().send(new int[] {2}, output);
        SMCommand.getInstance().send(new int[] {7}, output);
        RMCommand.getInstance().send(new int[] {2, 20}, output);
        TBCCommand.getInstance().send(new int[] {3}, output);
        // Each command is written as its parameters joined with ';' and followed by its final
        // character: ED 1;2 gives "1;2J", ELgives "2K", SM "7h", RM "2;20l" and TBC "3g".
        assertEquals("1;2J2K7h2;20l3g", sent.toString());
        sent.reset();
        // With null parameters nothing at all is written, not even the final character, and this
        // holds for IND too.
        EDCommand.getInstance().send(null, output);
        TBCCommand.getInstance().send(null, output);
        INDCommand.getInstance().send(null, output);
        assertEquals(0, sent.size());
        assertEquals("", EDCommand.CANONICAL_FORM);
    }
}
