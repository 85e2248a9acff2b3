/*
 * Holds digest bytes in a QtKeyT and accepts any length.
 */
package cn.calsavan.qkcl.envelope.pojo;

public class QtDigest extends QtKeyT {

  public QtDigest(byte[] bytes) {
    super(bytes);
  }
}
