/*
 * Exercises the byte-array path from start to finish: it encrypts the UTF-8 bytes of "TEST" for
 * two recipients with random keys, edits the recipient set with a remove operation, decrypts the
 * result and prints the stored name.
 */
package cn.calsavan.qkcl.envelope;

import cn.calsavan.qkcl.crypto.enums.EEncrypAlg;
import cn.calsavan.qkcl.envelope.enums.EOpType;
import cn.calsavan.qkcl.envelope.exception.EnvelopEncErrorException;
import cn.calsavan.qkcl.envelope.pojo.QtKey;
import cn.calsavan.qkcl.envelope.pojo.QtKeyId;
import cn.calsavan.qkcl.envelope.pojo.QtRecipientInfo;
import cn.calsavan.qkcl.envelope.pojo.ResultInfo;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class TestByte {
    public static void main(String[] args) {
        EnvelopEncInterface envelopEnc = EnvelopEnc.getInstance();
        List<QtRecipientInfo> list = new ArrayList<>();
        QtRecipientInfo qtRecipientInfo = new QtRecipientInfo();
        qtRecipientInfo.seteEncrypAlg(EEncrypAlg.AES256_CBC_PKCS5PADDING);
        QtKey qtKey = new QtKey();
        qtKey.randomValue();
        qtRecipientInfo.setKey(qtKey);
        QtKeyId keyId = new QtKeyId();
        // All 16 bytes of the first key id are set to 1, and the second id's bytes below are set
        // to 2, so the two recipients are told apart by id.
        for (int i = 0; i < 16; i++) keyId.getBuffer()[i] = 1;
        qtRecipientInfo.setKeyId(keyId);
        list.add(qtRecipientInfo);

        QtRecipientInfo qtRecipientInfo2 = new QtRecipientInfo();
        qtRecipientInfo2.seteEncrypAlg(EEncrypAlg.AES256_CBC_PKCS5PADDING);
        QtKey qtKey2 = new QtKey();
        qtKey2.randomValue();
        qtRecipientInfo2.setKey(qtKey2);
        QtKeyId keyId2 = new QtKeyId();
        for (int i = 0; i < 16; i++) keyId2.getBuffer()[i] = 2;
        qtRecipientInfo2.setKeyId(keyId2);
        list.add(qtRecipientInfo2);

        try {
            byte[] result = envelopEnc.encryptByteArray("TEST".getBytes("UTF-8"), list, EEncrypAlg.AES256_CBC_PKCS5PADDING, "TestName");
            // Before the modify call, the list holds only the second recipient.
            list.remove(qtRecipientInfo);
            // The first recipient's id and key are used to recover the content key, and the remove
            // operation is applied with the trimmed list.
            byte[] modify = envelopEnc.modifyRecipientInfoForByteArray(EOpType.OP_REMOVE, result, keyId, qtKey, list);
            // Decryption again uses the first recipient's id and key, on the modified array.
            ResultInfo dec = envelopEnc.decryptByteArray(modify, keyId, qtKey);
            // Prints the name stored at encryption ("TestName") if decryption succeeds.
            System.out.println(dec.getName());
        } catch (EnvelopEncErrorException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

}
