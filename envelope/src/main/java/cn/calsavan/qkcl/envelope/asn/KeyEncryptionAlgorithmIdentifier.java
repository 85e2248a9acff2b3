/*
 * An AlgorithmIdentifier subtype with no added logic; each of its three constructors passes its
 * argument unchanged to the base.
 */
package cn.calsavan.qkcl.envelope.asn;

public class KeyEncryptionAlgorithmIdentifier extends AlgorithmIdentifier {

    private static final long serialVersionUID = 1L;

    public KeyEncryptionAlgorithmIdentifier() {
        super();
    }

    public KeyEncryptionAlgorithmIdentifier(byte[] code) {
        super(code);
    }

    public KeyEncryptionAlgorithmIdentifier(int[] value) {
        super(value);
    }
}
