/*
 * Subtype of Data that adds nothing; both constructors forward to the octet-string base.
 */
package cn.calsavan.qkcl.envelope.asn;

public class ContentName extends Data {

    private static final long serialVersionUID = 1L;

    public ContentName() {
        super();
    }

    public ContentName(byte[] code) {
        super(code);
    }
}
