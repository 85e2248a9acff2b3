/*
 * Mutable record for one recipient: the key id, the key and the encryption algorithm, each null
 * until set.
 */
package cn.calsavan.qkcl.envelope.pojo;

import cn.calsavan.qkcl.crypto.enums.EEncrypAlg;

public class QtRecipientInfo {
    private QtKeyId keyId;
    private QtKey key;
    private EEncrypAlg eEncrypAlg;

    public QtKeyId getKeyId() {
        return keyId;
    }

    public void setKeyId(QtKeyId keyId) {
        this.keyId = keyId;
    }

    /**
     * The getter and setter keep the field's eEncrypAlg spelling, giving geteEncrypAlg and
     * seteEncrypAlg.
     */
    public EEncrypAlg geteEncrypAlg() {
        return eEncrypAlg;
    }

    public void seteEncrypAlg(EEncrypAlg eEncrypAlg) {
        this.eEncrypAlg = eEncrypAlg;
    }

    public QtKey getKey() {
        return key;
    }

    public void setKey(QtKey key) {
        this.key = key;
    }
}
