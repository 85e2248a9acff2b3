/*
 * Subtype of Data with no added logic; both constructors forward straight to the octet string.
 */
package cn.calsavan.qkcl.envelope.asn;

public class EncryptedDigest extends Data {

    private static final long serialVersionUID = 1L;

    public EncryptedDigest() {
        super();
    }

    public EncryptedDigest(byte[] code) {
        super(code);
    }
}
