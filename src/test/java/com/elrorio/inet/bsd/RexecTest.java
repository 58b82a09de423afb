package com.elrorio.inet.bsd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elrorio.util.Registration;
import org.junit.jupiter.api.Test;

class RexecTest {

  // The constructor runs the Registration licence check, which always refuses.
  @Test
  void constructorIsRefusedByTheLicenceCheck() {
    RuntimeException e = assertThrows(RuntimeException.class,
        () -> new Rexec("127.0.0.1", "user", "password", "true", true));
    assertEquals(new Registration().getErrorMessage(), e.getMessage());
  }
}
