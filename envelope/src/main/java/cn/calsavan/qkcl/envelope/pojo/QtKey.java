/*
 * A 32-byte key, either wrapped from given bytes or zero-filled by the no-argument form and then
 * randomized in place.
 */
package cn.calsavan.qkcl.envelope.pojo;

import java.security.SecureRandom;
import java.util.Random;

public class QtKey extends QtKeyT {
  public QtKey(byte[] bytes) {
    super(bytes);
    // Any other length throws InstantiationError, which is an Error rather than an Exception.
    if(bytes != null && bytes.length == QtKeyT.DEFAULT_KEY_LEN){
      return;
    }else{
      throw new InstantiationError("KeyLength must be 32");
    }
  }

  public QtKey(){
    super(new byte[QtKeyT.DEFAULT_KEY_LEN]);
  }

  public void randomValue(){
    Random random = new SecureRandom();
    for(int i=0;i<dataLength;i++){
      // The cast keeps the low 8 bits of each random int, filling all dataLength bytes of the
      // existing buffer.
      buffer[i] = (byte)random.nextInt();
    }
  }
}
