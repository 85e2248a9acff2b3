/*
 * Base wrapper for byte values such as keys, ids and digests. It records the array and its length
 * and declares the size constants that the subclasses check.
 */
package cn.calsavan.qkcl.envelope.pojo;

import java.util.Arrays;

public class QtKeyT {
  static final int DEFAULT_ENVELOP_KEY_LEN = 32;
  static final int MAX_DIGEST_LEN = 64;
  /**
   * 密钥ID ，16byte
   */
  public static final int DEFAULT_KEY_ID_LEN = 16;
  /**
   * 密钥长度
   */
  public static final int DEFAULT_KEY_LEN = 32;
  /**
   * key 创建者或者所属用户，或者应用名称
   */
  public static final int DEFAULT_USER_NAME_LEN = 128;
  public static final int DEFAULT_UNIQUEID_LEN = 32;
  /**
   * 密钥内容
   */
  protected final byte[] buffer;
  /**
   * Fixed at construction from the array length; QtKey.randomValue loops up to it.
   */
  protected final int dataLength;

  public QtKeyT(byte[] bytes) {
    // Stores the caller's array itself rather than a copy, so later writes by either side show
    // through getBuffer.
    this.buffer = bytes;
    this.dataLength = bytes.length;
  }

  public byte[] getBuffer() {
    return buffer;
  }

  public int getDataLength() {
    return dataLength;
  }

  @Override
  public String toString() {
    return "QtKeyT{" +
        "buffer=" + Arrays.toString(buffer) +
        ", dataLength=" + dataLength +
        '}';
  }
}
