/*
 * Pairs an encrypted byte array with its digest in one mutable holder.
 */
package cn.calsavan.qkcl.envelope.pojo;

/**
 * 加密返回的内容以及摘要
 */
public class EncryptInfo {
    /** 加密后的文件内容 */
    private byte[] content;
    /**
     * The constructor and setters store both references as given, without copying them or checking
     * for null.
     */
    private QtDigest digest;

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    public QtDigest getDigest() {
        return digest;
    }

    public void setDigest(QtDigest digest) {
        this.digest = digest;
    }

    public EncryptInfo(byte[] content, QtDigest digest) {
        this.content = content;
        this.digest = digest;
    }
}
