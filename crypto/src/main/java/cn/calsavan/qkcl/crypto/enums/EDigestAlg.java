/*
 * Maps each digest choice to the standard name that MessageDigest.getInstance looks up.
 */
package cn.calsavan.qkcl.crypto.enums;

public enum EDigestAlg {
    SHA256_ALGO("SHA-256");

    private String name;

    private EDigestAlg(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }
}
