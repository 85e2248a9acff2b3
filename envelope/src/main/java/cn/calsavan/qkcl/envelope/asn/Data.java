/*
 * Makes a BER octet string its own ASN.1 type, which the other octet-string types here extend
 * unchanged.
 */
package cn.calsavan.qkcl.envelope.asn;

import org.openmuc.jasn1.ber.types.BerOctetString;

public class Data extends BerOctetString {

    private static final long serialVersionUID = 1L;

    public Data() {
        super();
    }

    public Data(byte[] code) {
        super(code);
    }
}
