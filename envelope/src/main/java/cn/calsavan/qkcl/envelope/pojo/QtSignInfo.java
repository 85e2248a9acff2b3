/*
 * Mutable signing settings: a flag, a key id, and the digest and encryption algorithms to use.
 */
package cn.calsavan.qkcl.envelope.pojo;

import cn.calsavan.qkcl.crypto.enums.EDigestAlg;
import cn.calsavan.qkcl.crypto.enums.EEncrypAlg;

public class QtSignInfo {
    /**
     * true:签名
     */
    private boolean signFlag;
    /**
     * Unlike QtRecipientInfo, this keeps only a key id and no QtKey; signFlag stays false and the
     * three references stay null until their setters run.
     */
    private QtKeyId keyId;
    private EDigestAlg digestAlg;
    private EEncrypAlg encrypAlg;

    public boolean isSignFlag() {
        return signFlag;
    }

    public void setSignFlag(boolean signFlag) {
        this.signFlag = signFlag;
    }

    public QtKeyId getKeyId() {
        return keyId;
    }

    public void setKeyId(QtKeyId keyId) {
        this.keyId = keyId;
    }

    public EDigestAlg getDigestAlg() {
        return digestAlg;
    }

    public void setDigestAlg(EDigestAlg digestAlg) {
        this.digestAlg = digestAlg;
    }

    public EEncrypAlg getEncrypAlg() {
        return encrypAlg;
    }

    public void setEncrypAlg(EEncrypAlg encrypAlg) {
        this.encrypAlg = encrypAlg;
    }
}
