/*
 * An object identifier type that extends BerObjectIdentifier directly rather than
 * AlgorithmIdentifier, so it is not interchangeable with those types.
 */
package cn.calsavan.qkcl.envelope.asn;

import org.openmuc.jasn1.ber.types.BerObjectIdentifier;

public class ObjType extends BerObjectIdentifier {

    private static final long serialVersionUID = 1L;

    public ObjType() {
        super();
    }

    public ObjType(byte[] code) {
        super(code);
    }

    public ObjType(int[] value) {
        super(value);
    }
}
