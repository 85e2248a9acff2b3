/*
 * A 16-byte key identifier; the no-argument form is all zeros, and given bytes of any other length
 * throw InstantiationError.
 */
package cn.calsavan.qkcl.envelope.pojo;

public class QtKeyId extends QtKeyT{

  public QtKeyId() {
    super(new byte[QtKeyT.DEFAULT_KEY_ID_LEN]);
  }

  public QtKeyId(byte[] bytes) {
    super(bytes);
    if(bytes != null && bytes.length == QtKeyT.DEFAULT_KEY_ID_LEN){
      return;
    }else{
      throw new InstantiationError("KeyIDLength must be 16");
    }
  }
}
