/*
 * Another AlgorithmIdentifier subtype with no added logic; its three constructors forward an empty
 * call, bytes or ints to the base.
 */
package cn.calsavan.qkcl.envelope.asn;

public class DigestEncryptionAlgorithmIdentifier extends AlgorithmIdentifier {

    private static final long serialVersionUID = 1L;

    public DigestEncryptionAlgorithmIdentifier() {
        super();
    }

    public DigestEncryptionAlgorithmIdentifier(byte[] code) {
        super(code);
    }

    public DigestEncryptionAlgorithmIdentifier(int[] value) {
        super(value);
    }
}
