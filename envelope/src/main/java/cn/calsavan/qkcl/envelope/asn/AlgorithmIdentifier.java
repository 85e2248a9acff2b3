/*
 * Gives BER object identifiers their own ASN.1 type; the three constructors pass nothing, a byte
 * array or an int array straight to the jasn1 base class.
 */
package cn.calsavan.qkcl.envelope.asn;

import org.openmuc.jasn1.ber.types.BerObjectIdentifier;

public class AlgorithmIdentifier extends BerObjectIdentifier {

    private static final long serialVersionUID = 1L;

    public AlgorithmIdentifier() {
        super();
    }

    public AlgorithmIdentifier(byte[] code) {
        super(code);
    }

    public AlgorithmIdentifier(int[] value) {
        super(value);
    }
}
