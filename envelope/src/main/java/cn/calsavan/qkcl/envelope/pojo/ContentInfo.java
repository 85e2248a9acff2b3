/*
 * Holds one original taken out of an envelope: its stored name, the cipher algorithm that goes
 * with it, and the decrypted bytes, each read and written through plain accessors.
 */
package cn.calsavan.qkcl.envelope.pojo;

import cn.calsavan.qkcl.crypto.enums.EEncrypAlg;

/**
 * 从数字信封中取出的原文信息
 */
public class ContentInfo {
    /** 原文名称 */
    private String name;
    /**
     * Cipher algorithm recorded together with the content; it is null until set.
     */
    private EEncrypAlg eEncrypAlg;
    /** 解密后的原文内容 */
    private byte[] content;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public EEncrypAlg geteEncrypAlg() {
        return eEncrypAlg;
    }

    public void seteEncrypAlg(EEncrypAlg eEncrypAlg) {
        this.eEncrypAlg = eEncrypAlg;
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }
}
