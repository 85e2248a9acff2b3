/*
 * Subtype of Data with no added logic; both constructors forward straight to the octet string.
 */
package cn.calsavan.qkcl.envelope.asn;

public class EncryptedKey extends Data {

    private static final long serialVersionUID = 1L;

    public EncryptedKey() {
        super();
    }

    public EncryptedKey(byte[] code) {
        super(code);
    }
}
