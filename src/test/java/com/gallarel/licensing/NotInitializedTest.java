/*
 * Checks that ProductKey's key and getter calls throw NotInitializedException while no keystore
 * has loaded. It checks this from the start of the JVM and again after init is given bytes that
 * are not a keystore.
 */
package com.gallarel.licensing;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;

import com.gallarel.licensing.ProductKey.GALLAREL_APPS;
import org.junit.jupiter.api.Test;

/**
 * Tests of ProductKey in a JVM where no keystore ever loaded (Surefire gives
 * each test class its own JVM).
 */
class NotInitializedTest {

  /**
   * Covers encrypt, both key-taking calls and the four getters.
   */
  static void assertAllCallsThrow() {
    assertThrows(NotInitializedException.class,
        () -> ProductKey.encrypt(new byte[8]));
    assertThrows(NotInitializedException.class,
        () -> ProductKey.isKeyValid("AAAAAAAAAAAAA===", GALLAREL_APPS.MEMORYMIXER, 1));
    assertThrows(NotInitializedException.class,
        () -> ProductKey.getAppFromProductKey("AAAAAAAAAAAAA==="));
    assertThrows(NotInitializedException.class, ProductKey::getApplication);
    assertThrows(NotInitializedException.class, ProductKey::getType);
    assertThrows(NotInitializedException.class, ProductKey::getVersion);
    assertThrows(NotInitializedException.class, ProductKey::getSerial);
  }

  @Test
  void callsThrowBeforeAndAfterAFailedInit() {
    assertAllCallsThrow();
    // init declares no checked exception here. A stream that fails to load must leave ProductKey
    // as unloaded as before, which the second pass checks.
    ProductKey.init(new ByteArrayInputStream("not a keystore".getBytes()));
    assertAllCallsThrow();
  }
}
