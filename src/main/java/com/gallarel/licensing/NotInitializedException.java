package com.gallarel.licensing;

/**
 * Thrown when a {@link ProductKey} method is used before
 * {@link ProductKey#init(java.io.InputStream)} has loaded a keystore.
 */
public class NotInitializedException extends Exception {

  /**
   * Exception is serializable; a fixed ID keeps the serialized form stable.
   */
  private static final long serialVersionUID = 1L;
}
