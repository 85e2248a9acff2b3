/*
 * Subtype of Data adding nothing; both constructors forward to the octet-string base.
 */
package cn.calsavan.qkcl.envelope.asn;

public class KeyId extends Data {

    private static final long serialVersionUID = 1L;

    public KeyId() {
        super();
    }

    public KeyId(byte[] code) {
        super(code);
    }
}
