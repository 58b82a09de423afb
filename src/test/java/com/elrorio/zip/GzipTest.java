package com.elrorio.zip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elrorio.util.Verifier;
import org.junit.jupiter.api.Test;

class GzipTest {

  // The constructor runs the Verifier licence check, which always refuses.
  @Test
  void constructorIsRefusedByTheLicenceCheck() {
    RuntimeException e = assertThrows(RuntimeException.class, Gzip::new);
    // The expected text comes from a fresh Verifier, so the test tracks whatever message it gives.
    assertEquals(new Verifier().getMessage(), e.getMessage());
  }
}
