/*
 * Tests the argument checks in Toggles. Each check returns normally inside its bound and otherwise
 * throws IllegalArgumentException, IndexOutOfBoundsException or NullPointerException, depending on
 * the check and the input.
 */
package com.elrorio.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class TogglesTest {

  @Test
  void checksThrowOnlyOutsideTheirBounds() {
    // checkMinimum accepts the minimum itself (5 against 5) and uses the given name as its
    // message. checkAboveMinimum needs strictly more, so 5 against 5 fails.
    Toggles.checkMinimum(5, 5, "size");
    assertEquals("size", assertThrows(IllegalArgumentException.class, () -> Toggles.checkMinimum(4, 5, "size")).getMessage());
    Toggles.checkAboveMinimum(6, 5, "count");
    assertThrows(IllegalArgumentException.class, () -> Toggles.checkAboveMinimum(5, 5, "count"));
    assertThrows(IllegalArgumentException.class, () -> Toggles.checkArgument(false, "bad"));
    assertThrows(NullPointerException.class, () -> Toggles.checkNotNull(null));
    assertThrows(NullPointerException.class, () -> Toggles.requireNonNull(null));
  }

  @Test
  void rangeAndStringChecks() {
    byte[] data = new byte[4];
    // checkRange takes an offset and a length. 1 + 3 = 4 fits a 4-byte array, and offset 4 with
    // length 0 is allowed at the very end, while 2 + 3 = 5 overruns, and negative values fail.
    Toggles.checkRange(data, 1, 3);
    Toggles.checkRange(data, 4, 0);
    assertThrows(IndexOutOfBoundsException.class, () -> Toggles.checkRange(data, 2, 3));
    assertThrows(IndexOutOfBoundsException.class, () -> Toggles.checkRange(data, -1, 1));
    assertThrows(IndexOutOfBoundsException.class, () -> Toggles.checkRange(data, 0, -1));
    assertThrows(NullPointerException.class, () -> Toggles.checkRange(null, 0, 0));
    Toggles.checkString("x");
    // An empty string gives IllegalArgumentException, while null gives NullPointerException.
    assertThrows(IllegalArgumentException.class, () -> Toggles.checkString(""));
    assertThrows(NullPointerException.class, () -> Toggles.checkString(null));
  }
}
