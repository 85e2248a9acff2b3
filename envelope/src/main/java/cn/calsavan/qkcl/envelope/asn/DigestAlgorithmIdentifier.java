/*
 * A separate AlgorithmIdentifier subtype with no added logic; every constructor only passes its
 * argument up to the base.
 */
package cn.calsavan.qkcl.envelope.asn;

public class DigestAlgorithmIdentifier extends AlgorithmIdentifier {

    private static final long serialVersionUID = 1L;

    public DigestAlgorithmIdentifier() {
        super();
    }

    public DigestAlgorithmIdentifier(byte[] code) {
        super(code);
    }

    public DigestAlgorithmIdentifier(int[] value) {
        super(value);
    }
}
