/*
 * Encodes and decodes one BER SEQUENCE holding a version, a digest algorithm, a digest encryption
 * algorithm and an encrypted digest, in that order. jasn1's BerByteArrayOutputStream is filled
 * from the end toward the front, so encode writes the fields last to first, then the content
 * length, then the tag. decode reads the tag, the length and then the fields first to last, and it
 * checks that the fields add up to the declared length. The decoded fields replace whatever was
 * set before.
 */
package cn.calsavan.qkcl.envelope.asn;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import org.openmuc.jasn1.ber.BerByteArrayOutputStream;
import org.openmuc.jasn1.ber.BerLength;
import org.openmuc.jasn1.ber.BerTag;

public class DigestInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Universal, constructed, number 16 is the SEQUENCE tag, and decodeAndCheck requires it when
     * decoding.
     */
    public static final BerTag tag = new BerTag(BerTag.UNIVERSAL_CLASS, BerTag.CONSTRUCTED, 16);

    /**
     * All four fields stay null until they are set or decoded, and encode dereferences each one,
     * so every field must be set before encoding.
     */
    private Version version = null;
    private DigestAlgorithmIdentifier digestAlgorithm = null;
    private DigestEncryptionAlgorithmIdentifier digestEncryptionAlgorithm = null;
    private EncryptedDigest encryptedDigest = null;

    public void setVersion(Version version) {
        this.version = version;
    }

    public void setDigestAlgorithm(DigestAlgorithmIdentifier digestAlgorithm) {
        this.digestAlgorithm = digestAlgorithm;
    }

    public DigestEncryptionAlgorithmIdentifier getDigestEncryptionAlgorithm() {
        return digestEncryptionAlgorithm;
    }

    public void setDigestEncryptionAlgorithm(DigestEncryptionAlgorithmIdentifier digestEncryptionAlgorithm) {
        this.digestEncryptionAlgorithm = digestEncryptionAlgorithm;
    }

    public EncryptedDigest getEncryptedDigest() {
        return encryptedDigest;
    }

    public void setEncryptedDigest(EncryptedDigest encryptedDigest) {
        this.encryptedDigest = encryptedDigest;
    }

    public int encode(BerByteArrayOutputStream os) throws IOException {
        return encode(os, true);
    }

    /**
     * The returned count covers the field bytes plus the length bytes, plus the tag bytes when
     * withTag is true; false leaves the tag to an enclosing implicit tag.
     */
    public int encode(BerByteArrayOutputStream os, boolean withTag) throws IOException {
        int codeLength = 0;
        // Written in reverse order because the stream grows backward, so the version ends up first
        // in the output.
        codeLength += encryptedDigest.encode(os, true);
        codeLength += digestEncryptionAlgorithm.encode(os, true);
        codeLength += digestAlgorithm.encode(os, true);
        codeLength += version.encode(os, true);

        // The length is computed from the field bytes summed so far, so it has to come after every
        // field and before the tag.
        codeLength += BerLength.encodeLength(os, codeLength);

        if (withTag) {
            codeLength += tag.encode(os);
        }

        return codeLength;
    }

    public int decode(InputStream is) throws IOException {
        return decode(is, true);
    }

    public int decode(InputStream is, boolean withTag) throws IOException {
        int codeLength = 0;
        int subCodeLength = 0;
        if (withTag) {
            codeLength += tag.decodeAndCheck(is);
        }

        BerLength length = new BerLength();
        codeLength += length.decode(is);
        int totalLength = length.val;
        // The returned count trusts the declared length: tag plus length bytes plus totalLength.
        // The check below makes sure the fields really filled it.
        codeLength += totalLength;

        version = new Version();
        subCodeLength += version.decode(is, true);
        digestAlgorithm = new DigestAlgorithmIdentifier();
        subCodeLength += digestAlgorithm.decode(is, true);
        digestEncryptionAlgorithm = new DigestEncryptionAlgorithmIdentifier();
        subCodeLength += digestEncryptionAlgorithm.decode(is, true);
        encryptedDigest = new EncryptedDigest();
        subCodeLength += encryptedDigest.decode(is, true);
        // For example, if the length says 40 and the four fields read 40 bytes, the count is
        // returned; if they read 38 or 42, the sequence is rejected.
        if (subCodeLength == totalLength) {
            return codeLength;
        }
        throw new IOException("Unexpected end of sequence, length tag: " + totalLength + ", actual sequence length: " + subCodeLength);
    }
}
