package com.gallarel.licensing;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.EnumSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;

/**
 * Utility class for working with product keys. Includes an enum to list 
 * available GallaRel apps.
 */
public final class ProductKey {

  public static final int PRODUCT_KEY_LIMIT = 15;

  /**
   * Enumeration of the possible GallaRel Apps.
   */
  public enum GALLAREL_APPS {

    /** My Memories Suite. */
    MY_MEMORIES_SUITE("My Memories Suite"),

    /** MemoryMixer. */
    MEMORYMIXER("MemoryMixer"),

    /** Scrapbook Boutique. */
    SCRAPBOOK_BOUTIQUE("Scrapbook Boutique"),

    /** RMS Builder. */
    RMS_BUILDER("RMS Builder"),

    /** My Digital Studio. */
    MY_DIGITAL_STUDIO("My Digital Studio"), 

    /** Memory Mosaic. */
    MEMORY_MOSAIC("Memory Mosaic"),

    /** PrintMaster Platinum. */
    PRINTMASTER("PrintMaster Platinum"),

    /** PrintMaster Gold. */
    PRINTMASTER_GOLD("PrintMaster Gold"),

    /** PrintMaster Express. */
    PRINTMASTER_EXPRESS("PrintMaster Express"),

    /** Photobook Studio. */
    PHOTOBOOK_STUDIO("Photobook Studio"),

    /** Wedding Studio. */
    WEDDING_STUDIO("Wedding Studio"),

    /** Greeting Card Studio. */
    GREETING_CARD_STUDIO("Greeting Card Studio");

    private String displayName;

    /**
     * Create an enum.
     * 
     * @param application
     *          the application name
     */
    GALLAREL_APPS(String application) {
      this.displayName = application;
    }

    /**
     * Get the application stored in the enum.
     * 
     * @return the application name
     */
    @Override
    public final String toString() {
      // Returns the display name, so name() and toString() differ for every constant.
      return displayName;
    }

    /**
     * Get a predefined GALLAREL_APPS with a given value.
     * 
     * @param value
     *          the value of the expected <code>GALLAREL_APPS</code> enum
     * @return the <code>GALLAREL_APPS</code> enum, or <code>null</code> if
     *          none matches
     */
    public static GALLAREL_APPS getByValue(final String value) {
      for (GALLAREL_APPS stat : EnumSet.allOf(GALLAREL_APPS.class)) {
        // The match is exact and case-sensitive against the display name, not the constant name,
        // so "MemoryMixer" matches but "MEMORYMIXER" does not.
        if (stat.toString().contentEquals(value)) {
          return stat;
        }
      }
      return null;
    }
  }

  /**
   * Enumeration of application execution types.
   */
  public enum APP_TYPES {

    /** Trial app execution type. */
    TRIAL,

    /** Lite app execution type. */
    LITE,

    /** Full app execution type. */
    FULL,

    /** Net app execution type. */
    NET
  };

  /** Character array to access the keystore. **/
  private static char[] password = {'C', 'H', 'A', 'N', 'G', 'E', 'M', 'E'};

  /** Logger object. **/
  private static final Logger logger = Logger.getLogger(
      ProductKey.class.getName());

  /** SecretKey used for encrypting and decrypting. **/
  private static SecretKey secretKey = null;

  /** Buffer used for processing product keys. **/
  private static transient byte[] buffer = new byte[1024];

  /** My application. **/
  private static GALLAREL_APPS application;

  /** Application type. **/
  private static APP_TYPES type;

  /** Application version. **/
  private static int version;

  /** Serial key given to application. **/
  private static BigInteger serial;

  /** Initialization switch to see if init() is called. **/
  private static boolean initialized = false;

  /**
   * @param keyStoreStream
   *          InputStream object representing a
   *          JCEKS format keystore to be used in encrypting and decrypting
   *          keys.
   */
  public static void init(final InputStream keyStoreStream) {
    try {
      KeyStore keyStore = KeyStore.getInstance("JCEKS");

      keyStore.load(keyStoreStream, password);
      // The caller's stream is closed here, but only when loading succeeds.
      keyStoreStream.close();

      KeyStore.SecretKeyEntry secret =
          (KeyStore.SecretKeyEntry) keyStore.getEntry(
              "secretKeyAlias", new KeyStore.PasswordProtection(password));
      secretKey = secret.getSecretKey();
      // Reached only when every step succeeded. A failed init is only logged, so later calls throw
      // NotInitializedException, unless an earlier call already succeeded.
      initialized = true;

    } catch (KeyStoreException kse) {
      logger.log(Level.SEVERE, null, kse);
    } catch (IOException ioe) {
      logger.log(Level.SEVERE, null, ioe);
    } catch (NoSuchAlgorithmException nsae) {
      logger.log(Level.SEVERE, null, nsae);
    } catch (CertificateException ce) {
      logger.log(Level.SEVERE, null, ce);
    } catch (UnrecoverableEntryException uee) {
      logger.log(Level.SEVERE, null, uee);
    }
  }

  /**
   * Determines the application to which a given key belongs.
   * 
   * @param keyStr
   *          the key string we are going to determine the app for
   * @return
   *          the application to which the given key belongs, or <code>null</code>
   *          if it is invalid
   * 
   * @throws NotInitializedException 
   */
  public static GALLAREL_APPS getAppFromProductKey(final String keyStr) throws
      NotInitializedException {
    //initialized == false.
    if (!initialized) {
      throw new NotInitializedException();
    }

    //instantiate objects
    GALLAREL_APPS retval = null;
    ByteArrayInputStream bais = null;
    ByteArrayOutputStream baos = null;

    try {
      //convert our string to bytes
      bais = new ByteArrayInputStream(Base32.decode(keyStr));
      baos = new ByteArrayOutputStream();

      //decrypt with keystore
      ProductKey.transform(bais, baos, Cipher.DECRYPT_MODE);

      //Obtain the key-bytes and parse them.
      ProductKey.parseKeyBytes(baos.toByteArray());

      //gets the application name
      retval = ProductKey.getApplication();

      //close streams
      bais.close();

    } catch (Throwable t) {
      // Any failure in decoding, decryption or parsing, including an index out of range, ends up
      // here, and the method returns null.
      ProductKey.logger.log(Level.SEVERE, null, t);
    }

    //return application name/enum
    return retval;
  }

  /**
   * Gets the result of an attempt to unscramble the given string.  If the 
   * decryption fails then it will return false.  If the decryption is 
   * successful, determines if the key is valid for the given app/version.
   * 
   * @param keyStr
   *          the product key to be cracked.
   * @param app
   *          the application we are checking against.
   * @param version
   *          the application version we are checking against.
   * @return
   *          true if the keyStr gets decrypted+parsed and the app/version 
   *          match the "app" and "version" parameters.
   *          otherwise false.     
   *               
   * @throws NotInitializedException 
   */
  public static boolean isKeyValid(final String keyStr,
                                   final GALLAREL_APPS app,
                                   final int version) throws
      NotInitializedException {

    //initialized == false
    if (!ProductKey.initialized) {
      throw new NotInitializedException();
    }

    //set default "retval" to false
    boolean retval = false;

    //instantiate objects
    ByteArrayInputStream bais = null;
    ByteArrayOutputStream baos = null;

    try {
      //convert our incoming keyStr string to bytes
      bais = new ByteArrayInputStream(Base32.decode(keyStr));
      baos = new ByteArrayOutputStream();

      //decrypt with keystore
      ProductKey.transform(bais, baos, Cipher.DECRYPT_MODE);

      //Obtain the key-bytes and parse them.
      ProductKey.parseKeyBytes(baos.toByteArray());

      // Parsing overwrote the static fields, so the getters now describe this key. The version is
      // compared as an unsigned byte, so a version above 255 never matches.
      if (ProductKey.application.equals(app) &&
          ProductKey.version == version) {
        retval = true;
      }
    } catch (Throwable t) {
      // Failures leave retval false, so a malformed key reads the same as a key for another app or
      // version.
      ProductKey.logger.log(Level.SEVERE, null, t);
    }

    return retval;
  }

  /**
   * Encrypt a byte array into a product key.
   * 
   * @param bytesIn a <code>byte</code> array representation of the data you want to encrypt
   * 
   * @return an "encrypted" version of the input array, masked into a product key
   * @throws NotInitializedException
   *          if any method using the ProductKey class was used before
   *          {@link ProductKey#init(InputStream)}
   */
  public static String encrypt(final byte[] bytesIn) throws
      NotInitializedException {
    //initialized == false
    if (!initialized) {
      throw new NotInitializedException();
    }
    // bytesIn.length must be a multiple of 8 (see transform).
    ByteArrayInputStream bais = new ByteArrayInputStream(bytesIn);
    ByteArrayOutputStream baos = new ByteArrayOutputStream();

    //Transform our bytes
    ProductKey.transform(bais, baos, Cipher.ENCRYPT_MODE);

    //Encode the encrypted bytes as Base32.
    String retval = Base32.encode(baos.toByteArray());

    return retval;
  }

  /**
   * Get the application from our hidden info within the ProductKey.
   * 
   * @return the application associated with the ProductKey
   * @throws NotInitializedException
   *          if any method using the ProductKey class was used before
   *          {@link ProductKey#init(InputStream)}
   */
  public static GALLAREL_APPS getApplication() throws
      NotInitializedException {
    if (!initialized) {
      throw new NotInitializedException();
    }
    // Returns the app of the most recently parsed key, whether it came from isKeyValid or
    // getAppFromProductKey. If a parse failed partway, fields read before the failure hold the new
    // key's values and later ones keep the old ones.
    return application;
  }

  /**
   * Get the type from our hidden info within the ProductKey.
   * 
   * @return the type associated with the ProductKey
   * @throws NotInitializedException
   *          if any method using the ProductKey class was used before
   *          {@link ProductKey#init(InputStream)}
   */
  public static APP_TYPES getType() throws NotInitializedException {
    if (!initialized) {
      throw new NotInitializedException();
    }
    return type;
  }

  /**
   * Get the application version from our hidden info within the ProductKey.
   * 
   * @return the version associated with the ProductKey
   * @throws NotInitializedException
   *          if any method using the ProductKey class was used before
   *          {@link ProductKey#init(InputStream)}
   */
  public static int getVersion() throws NotInitializedException {
    if (!initialized) {
      throw new NotInitializedException();
    }
    return version;
  }

  /**
   * Get the serial number from our hidden info within the ProductKey.
   * 
   * @return the serial number associated with the ProductKey
   * @throws NotInitializedException
   *          if any method using the ProductKey class was used before
   *          {@link ProductKey#init(InputStream)}
   */
  public static int getSerial() throws NotInitializedException {
    if (!initialized) {
      throw new NotInitializedException();
    }
    // The serial is built from 4 bytes, so intValue returns it exactly.
    return serial.intValue();
  }

  /**
   * Parses an array of decrypted bytes into key parameters (application,
   * type, version, serial).
   * 
   * @param input the decrypted product key bytes
   */
  private static void parseKeyBytes(final byte[] input) {

    // retrieve the application
    int appId = input[0] & 0xff;
    // Byte 0 is the constant's ordinal, so GALLAREL_APPS constants must keep their order and new
    // ones go at the end, or existing keys decode to a different app. A value of 12 or more throws
    // ArrayIndexOutOfBoundsException, and an input shorter than 7 bytes fails at one of these
    // reads.
    ProductKey.application = GALLAREL_APPS.values()[appId];

    // retrieve the type
    int typeId = input[1] & 0xff;
    // Byte 1 is the APP_TYPES ordinal, read the same way: 0 is TRIAL and 3 is NET, and anything
    // higher throws.
    ProductKey.type = APP_TYPES.values()[typeId];

    // retrieve the version
    ProductKey.version = (input[2] & 0xff);

    // retrieve the serial number
    byte[] serialBytes = new byte[4];
    System.arraycopy(input, 3, serialBytes, 0, 4);
    // Big-endian two's complement, so the serial is signed: 00 00 01 2C gives 300 and FF FF FF FF
    // gives -1.
    ProductKey.serial = new BigInteger(serialBytes);
  }

  /**
   * Encrypts or decrypts a stream with DES using the keystore's secret key,
   * according to the opMode.
   * 
   * @param encodedKey the input stream
   * @param decodedKey the output stream receiving the result
   * @param opMode the cipher mode (encrypt or decrypt)
   */
  private static void transform(final InputStream encodedKey,
                                final OutputStream decodedKey,
                                final int opMode) {
    // crude encryption
    Cipher cipher = null;

    try {
      // With NoPadding, input to either mode must be a whole number of 8-byte DES blocks, so a
      // 7-byte payload has to be padded to 8 before encryption.
      cipher = Cipher.getInstance("DES/ECB/NoPadding");
      cipher.init(opMode, ProductKey.secretKey);
    } catch (Throwable t) {
      ProductKey.logger.log(Level.SEVERE, null, t);
    }

    // If the cipher could not be set up, nothing is written and the output stays empty. Callers
    // then fail in parseKeyBytes, or encrypt returns the encoding of zero bytes.
    if (cipher != null) {
      try {
        OutputStream out = new CipherOutputStream(decodedKey, cipher);

        int numread = 0;
        // read returns -1 only at end of stream. The 1024-byte buffer is shared by every call.
        while ((numread = encodedKey.read(ProductKey.buffer)) >= 0) {
          out.write(ProductKey.buffer, 0, numread);
        }

        out.flush();
        // Closing finishes the cipher and also closes decodedKey. That does no harm for the
        // ByteArrayOutputStream the callers pass, and toByteArray still works afterward.
        out.close();
      } catch (IOException ioe) {
        ProductKey.logger.log(Level.SEVERE, null, ioe);
      }
    }
  }
}
