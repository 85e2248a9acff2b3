/*
 * ASN.1 INTEGER with BerInteger's tag and coding, used as the version field of the envelope
 * structures.
 */
package cn.calsavan.qkcl.envelope.asn;

import org.openmuc.jasn1.ber.types.BerInteger;

public class Version extends BerInteger {

    private static final long serialVersionUID = 1L;

    public Version() {
        super();
    }

    public Version(long value) {
        super(value);
    }
}
