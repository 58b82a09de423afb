package com.elrorio.inet.terminal;

import java.util.Arrays;

/** A 24x80 character grid with a cursor, tab stops and origin mode; rows and columns count from 1. */
public class Screen {

    private static final int ROWS = 24;
    private static final int COLS = 80;

    /**
     * Scrolling moves rows by reference, so every row must stay its own array.
     */
    final char[][] lines = new char[ROWS][];
    private final boolean[] tabs = new boolean[COLS];
    private final Cursor cursor = new Cursor();
    private boolean originMode;

    Screen() {
        for (int i = 0; i < ROWS; i++) {
            lines[i] = blankLine();
        }
        // Default stops fall every eighth column: 9, 17, ..., 73. Column 81 is past the edge.
        for (int col = 9; col <= COLS; col += 8) {
            tabs[col - 1] = true;
        }
    }

    private static char[] blankLine() {
        char[] line = new char[COLS];
        Arrays.fill(line, ' ');
        return line;
    }

    public Cursor getCursor() {
        return cursor;
    }

    public int getMaxRow() {
        return ROWS;
    }

    public int getMaxCol() {
        return COLS;
    }

    /** Erases the whole display; the cursor stays. */
    public void erase() {
        for (char[] line : lines) {
            Arrays.fill(line, ' ');
        }
    }

    /** Erases every cell from the cursor to (row, col), both included, whichever comes first. */
    public void erase(int row, int col) {
        // Cells are numbered row-major from 0, e.g. (2, 5) is 84. The range can span rows and can
        // run in either direction from the cursor.
        int here = (cursor.row - 1) * COLS + cursor.col - 1;
        int there = (row - 1) * COLS + col - 1;
        for (int i = Math.min(here, there); i <= Math.max(here, there); i++) {
            lines[i / COLS][i % COLS] = ' ';
        }
    }

    /** Erases the columns fromCol to toCol, both included, of the cursor's row. */
    public void eraseLine(int fromCol, int toCol) {
        // The fill's end index is exclusive, so the 1-based toCol marks that column as included.
        Arrays.fill(lines[cursor.row - 1], fromCol - 1, toCol, ' ');
    }

    public void setOriginMode(boolean originMode) {
        this.originMode = originMode;
        // Turning origin mode on or off homes the cursor.
        cursor.row = 1;
        cursor.col = 1;
    }

    public boolean isOriginMode() {
        return originMode;
    }

    public void clearTabs() {
        Arrays.fill(tabs, false);
    }

    public boolean isTabStop(int col) {
        return tabs[col - 1];
    }

    public char getChar(int row, int col) {
        return lines[row - 1][col - 1];
    }

    public String getLine(int row) {
        return new String(lines[row - 1]);
    }

    /**
     * Row and column are 1-based and meant to stay in 1..24 and 1..80. Arrays are indexed one
     * lower.
     */
    public class Cursor {
        int row = 1;
        int col = 1;

        public int row() {
            return row;
        }

        public int column() {
            return col;
        }

        /** The cell under the cursor. */
        public Cell getCell() {
            // Only the column is captured, so the cell keeps it after the cursor moves.
            return new Cell(col);
        }

        /** Moves down one row; at the bottom the screen scrolls up one line instead. */
        public void scrollUp() {
            if (row < ROWS) {
                row++;
                return;
            }
            System.arraycopy(lines, 1, lines, 0, ROWS - 1);
            // A fresh array is needed here: after the shift the last two slots refer to the same
            // row.
            lines[ROWS - 1] = blankLine();
        }

        /** Moves up one row; at the top the screen scrolls down one line instead. */
        public void scrollDown() {
            if (row > 1) {
                row--;
                return;
            }
            System.arraycopy(lines, 0, lines, 1, ROWS - 1);
            // A fresh array is needed here: after the shift the first two slots refer to the same
            // row.
            lines[0] = blankLine();
        }

        /** Moves to column 1 of the current row. */
        public void moveHome() {
            col = 1;
        }
    }

    public class Cell {
        private final int col;

        Cell(int col) {
            this.col = col;
        }

        /** Sets or clears the tab stop of this cell's column. */
        public void setTabstop(boolean tabstop) {
            tabs[col - 1] = tabstop;
        }
    }
}
