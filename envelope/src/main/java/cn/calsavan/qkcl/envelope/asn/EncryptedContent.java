/*
 * Subtype of Data with no added logic; both constructors forward straight to the octet string.
 */
package cn.calsavan.qkcl.envelope.asn;

public class EncryptedContent extends Data {

    private static final long serialVersionUID = 1L;

    public EncryptedContent() {
        super();
    }

    public EncryptedContent(byte[] code) {
        super(code);
    }
}
