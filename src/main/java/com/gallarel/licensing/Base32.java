package com.gallarel.licensing;

/**
 * Base32 encoding of product keys, handed to commons-codec.
 */
public final class Base32 {

  /** The commons-codec codec doing the work. **/
  private static final org.apache.commons.codec.binary.Base32 codec =
      new org.apache.commons.codec.binary.Base32();

  /**
   * Encode bytes as a Base32 string.
   * 
   * @param bytes the bytes to encode
   * @return the Base32 string
   */
  public static String encode(final byte[] bytes) {
    // 8 bytes are 64 bits, so 13 characters of 5 bits each, padded with "=" to 16.
    return codec.encodeToString(bytes);
  }

  /**
   * Decode a Base32 string into bytes.
   * 
   * @param str the Base32 string
   * @return the decoded bytes
   */
  public static byte[] decode(final String str) {
    return codec.decode(str);
  }
}
