/*
 * Encrypts an 8-byte payload built from the command-line app, type, version and serial into a key,
 * then prints how ProductKey validates and decodes it; init must load the keystore before the
 * other ProductKey calls.
 */
import java.io.FileInputStream;
import java.nio.ByteBuffer;

import com.gallarel.licensing.ProductKey;
import com.gallarel.licensing.ProductKey.APP_TYPES;
import com.gallarel.licensing.ProductKey.GALLAREL_APPS;

/**
 * Example: makes a product key and prints what ProductKey says of it.
 * Arguments: keystore path, app display name, type, version, serial.
 */
public class MakeKey {

  public static void main(final String[] args) throws Exception {
    ProductKey.init(new FileInputStream(args[0]));
    GALLAREL_APPS app = GALLAREL_APPS.getByValue(args[1]);
    if (app == null) {
      System.err.println("Unknown app: " + args[1]);
      System.exit(1);
    }
    // valueOf throws IllegalArgumentException on an unknown type name, where getByValue above
    // returns null instead.
    APP_TYPES type = APP_TYPES.valueOf(args[2]);
    int version = Integer.parseInt(args[3]);
    int serial = Integer.parseInt(args[4]);

    // Bytes: app ordinal, type ordinal, version, serial as a big-endian int, then zero; 1+1+1+4+1
    // = 8. Version keeps only its low byte, so 300 becomes 44.
    String key = ProductKey.encrypt(ByteBuffer.allocate(8)
        .put((byte) app.ordinal()).put((byte) type.ordinal())
        .put((byte) version).putInt(serial).put((byte) 0).array());

    System.out.println("key: " + key);
    System.out.println("isKeyValid(" + app + ", " + version + "): "
        + ProductKey.isKeyValid(key, app, version));
    System.out.println("isKeyValid(" + app + ", " + (version + 1) + "): "
        + ProductKey.isKeyValid(key, app, version + 1));
    System.out.println("getAppFromProductKey: "
        + ProductKey.getAppFromProductKey(key));
    // These getters take no key, so they report on a key ProductKey handled earlier in this run.
    System.out.println("getType: " + ProductKey.getType());
    System.out.println("getVersion: " + ProductKey.getVersion());
    System.out.println("getSerial: " + ProductKey.getSerial());
  }
}
