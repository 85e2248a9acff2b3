/*
 * Pairs decrypted bytes with the original's name. Both are set only by the constructor, and the
 * array is stored as given rather than copied.
 */
package cn.calsavan.qkcl.envelope.pojo;

/**
 * 解密返回的原文内容以及名称
 */
public class ResultInfo {
    /** 解密后的原文内容 */
    private byte[] content;
    /** 原文名称 */
    private String name;

    public byte[] getContent() {
        return content;
    }

    public String getName() {
        return name;
    }

    public ResultInfo(byte[] content, String name) {
        this.content = content;
        this.name = name;
    }
}
