/*
 * Lists the symmetric cipher choices. Each constant carries the transformation string for
 * Cipher.getInstance, the key algorithm name for SecretKeySpec, a key length in bits and whether
 * an IV is needed. JQtCryptoImpl keys its cipher pool by constant and reads the name, simple name
 * and IV flag.
 */
package cn.calsavan.qkcl.crypto.enums;

public enum EEncrypAlg {
    /**
     * AES128 and AES256 constants share a transformation string; the actual key size comes from
     * the key bytes given to SecretKeySpec, 16 or 32.
     */
    AES128_ECB_NOPADDING("AES/ECB/NOPADDING", "AES", 128, false),
    AES128_ECB_PKCS5PADDING("AES/ECB/PKCS5PADDING", "AES", 128, false),
    AES128_CBC_NOPADDING("AES/CBC/NOPADDING", "AES", 128),
    AES128_CBC_PKCS5PADDING("AES/CBC/PKCS5PADDING", "AES", 128),
    AES256_ECB_NOPADDING("AES/ECB/NOPADDING", "AES", 256, false),
    AES256_ECB_PKCS5PADDING("AES/ECB/PKCS5PADDING", "AES", 256, false),
    AES256_CBC_NOPADDING("AES/CBC/NOPADDING", "AES", 256),
    AES256_CBC_PKCS5PADDING("AES/CBC/PKCS5PADDING", "AES", 256),
    SM1_ECB_NOPADDING("SM1/ECB/NOPADDING", "SM1"),
    SM1_ECB_PKCS5PADDING("SM1/ECB/PKCS5PADDING", "SM1"),
    SM1_CBC_NOPADDING("SM1/CBC/NOPADDING", "SM1"),
    SM1_CBC_PKCS5PADDING("SM1/CBC/PKCS5PADDING", "SM1"),
    SSF33_ECB_NOPADDING("SSF33/ECB/NOPADDING", "SSF33"),
    SSF33_ECB_PKCS5PADDING("SSF33/ECB/PKCS5PADDING", "SSF33"),
    SSF33_CBC_NOPADDING("SSF33/CBC/NOPADDING", "SSF33"),
    SSF33_CBC_PKCS5PADDING("SSF33/CBC/PKCS5PADDING", "SSF33"),
    SM4_ECB_NOPADDING("SM4/ECB/NOPADDING", "SM4", 128, false),
    SM4_ECB_PKCS5PADDING("SM4/ECB/PKCS5PADDING", "SM4", 128, false),
    SM4_CBC_NOPADDING("SM4/CBC/NOPADDING", "SM4"),
    SM4_CBC_PKCS5PADDING("SM4/CBC/PKCS5PADDING", "SM4"),
    DES3_ECB_NOPADDING("DES3/ECB/NOPADDING", "DES3"),
    DES3_ECB_PKCS5PADDING("DES3/ECB/PKCS5PADDING", "DES3"),
    DES3_CBC_NOPADDING("DES3/CBC/NOPADDING", "DES3"),
    DES3_CBC_PKCS5PADDING("DES3/CBC/PKCS5PADDING", "DES3"),
    DES_ECB_NOPADDING("DES/ECB/NOPADDING", "DES", 64, false),
    DES_ECB_PKCS5PADDING("DES/ECB/PKCS5PADDING", "DES", 64, false),
    DES_CBC_NOPADDING("DES/CBC/NOPADDING", "DES"),
    DES_CBC_PKCS5PADDING("DES/CBC/PKCS5PADDING", "DES");

    private String name;
    /**
     * Stays 0 when the two-argument constructor is used, as for SM1, SSF33, DES3 and the SM4 CBC
     * constants.
     */
    private int length = 0;
    /**
     * Defaults to true; only the four-argument constructor can set it to false.
     */
    private boolean needIv = true;
    private String simpleName;

    private EEncrypAlg(String name, String simpleName, int length, boolean needIv) {
        this.name = name;
        this.length = length;
        this.needIv = needIv;
        this.simpleName = simpleName;
    }

    /**
     * Leaves needIv at its default of true, as for AES128_CBC_NOPADDING.
     */
    private EEncrypAlg(String name, String simpleName, int length) {
        this.name = name;
        this.length = length;
        this.simpleName = simpleName;
    }

    /**
     * Leaves length at 0 and needIv at true.
     */
    private EEncrypAlg(String name, String simpleName) {
        this.name = name;
        this.simpleName = simpleName;
    }

    public String getName() {
        return this.name;
    }

    public int getLength() {
        return this.length;
    }

    public boolean isNeedIv() {
        return this.needIv;
    }

    public String getSimpleName() {
        return this.simpleName;
    }
}
