/*
 * A distinct subtype of AlgorithmIdentifier that adds no behaviour; each constructor forwards its
 * byte or int array unchanged, so encoding stays that of the base.
 */
package cn.calsavan.qkcl.envelope.asn;

public class ContentEncryptionAlgorithmIdentifier extends AlgorithmIdentifier {

    private static final long serialVersionUID = 1L;

    public ContentEncryptionAlgorithmIdentifier() {
        super();
    }

    public ContentEncryptionAlgorithmIdentifier(byte[] code) {
        super(code);
    }

    public ContentEncryptionAlgorithmIdentifier(int[] value) {
        super(value);
    }
}
