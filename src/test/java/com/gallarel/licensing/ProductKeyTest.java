/*
 * Runs ProductKey against an in-memory JCEKS keystore holding a freshly generated DES key, loaded
 * once for the whole class. The tests then check that keys validate only for their own app and
 * version and decode back to their fields. They also check that a mistyped key gives a null app
 * and that apps resolve by display name.
 */
package com.gallarel.licensing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.KeyStore;

import javax.crypto.KeyGenerator;

import com.gallarel.licensing.ProductKey.APP_TYPES;
import com.gallarel.licensing.ProductKey.GALLAREL_APPS;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Tests of ProductKey as a caller uses it, with a throwaway keystore.
 */
class ProductKeyTest {

  @BeforeAll
  static void loadThrowawayKeyStore() throws Exception {
    char[] password = "CHANGEME".toCharArray();
    KeyStore keyStore = KeyStore.getInstance("JCEKS");
    // Loading from a null stream creates an empty keystore; the same password then protects both
    // the store and the DES entry.
    keyStore.load(null, password);
    keyStore.setEntry("secretKeyAlias",
        new KeyStore.SecretKeyEntry(KeyGenerator.getInstance("DES").generateKey()),
        new KeyStore.PasswordProtection(password));
    // init takes a stream, so the store is written to bytes and read back.
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    keyStore.store(out, password);
    ProductKey.init(new ByteArrayInputStream(out.toByteArray()));
  }

  /**
   * Same layout as MakeKey: for MEMORY_MOSAIC, FULL, 3, 123456 the bytes are the two ordinals, 3,
   * 00 01 E2 40, then 0.
   */
  static String makeKey(GALLAREL_APPS app, APP_TYPES type, int version,
                        int serial) throws NotInitializedException {
    return ProductKey.encrypt(ByteBuffer.allocate(8).put((byte) app.ordinal())
        .put((byte) type.ordinal()).put((byte) version).putInt(serial)
        .put((byte) 0).array());
  }

  @Test
  void keyIsValidOnlyForItsAppAndVersionAndCarriesItsDetails()
      throws NotInitializedException {
    String key = makeKey(GALLAREL_APPS.MEMORY_MOSAIC, APP_TYPES.FULL, 3, 123456);

    assertFalse(ProductKey.isKeyValid(key, GALLAREL_APPS.MEMORY_MOSAIC, 4));
    assertFalse(ProductKey.isKeyValid(key, GALLAREL_APPS.MEMORYMIXER, 3));
    // The valid check runs last because the getters below take no key and are expected to report
    // this one.
    assertTrue(ProductKey.isKeyValid(key, GALLAREL_APPS.MEMORY_MOSAIC, 3));
    assertEquals(GALLAREL_APPS.MEMORY_MOSAIC, ProductKey.getApplication());
    assertEquals(APP_TYPES.FULL, ProductKey.getType());
    assertEquals(3, ProductKey.getVersion());
    assertEquals(123456, ProductKey.getSerial());
  }

  @Test
  void appFromProductKeyIsTheKeysAppOrNullWhenMistyped()
      throws NotInitializedException {
    String key = makeKey(GALLAREL_APPS.WEDDING_STUDIO, APP_TYPES.TRIAL, 1, 42);

    assertEquals(GALLAREL_APPS.WEDDING_STUDIO,
        ProductKey.getAppFromProductKey(key));
    // '1' is not in the Base32 alphabet, as a user might type it for 'I'.
    assertNull(ProductKey.getAppFromProductKey("1" + key.substring(1)));
  }

  @Test
  void appIsFoundByItsDisplayName() {
    // Lookup goes by display name, not the constant name, and an unknown name gives null.
    assertEquals(GALLAREL_APPS.PRINTMASTER_GOLD,
        GALLAREL_APPS.getByValue("PrintMaster Gold"));
    assertNull(GALLAREL_APPS.getByValue("PrintMaster Silver"));
  }
}
