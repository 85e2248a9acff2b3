/*
 * Encodes and decodes one recipient entry as a BER SEQUENCE: a version, a key id, a key encryption
 * algorithm and an encrypted key, in that order. encode writes the fields last to first, because
 * jasn1's output stream grows backward, then appends the content length and the SEQUENCE tag in
 * front. decode checks the tag, reads the length and the four fields in forward order, and throws
 * when the fields do not add up to the declared length. Decoding replaces any values that were set
 * earlier.
 */
package cn.calsavan.qkcl.envelope.asn;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import org.openmuc.jasn1.ber.BerByteArrayOutputStream;
import org.openmuc.jasn1.ber.BerLength;
import org.openmuc.jasn1.ber.BerTag;

public class RecipientInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Universal, constructed, number 16 is the SEQUENCE tag, and it must match on decode unless
     * withTag is false.
     */
    public static final BerTag tag = new BerTag(BerTag.UNIVERSAL_CLASS, BerTag.CONSTRUCTED, 16);

    /**
     * None of the four fields is optional: encode dereferences each without a check, so all must
     * be set first.
     */
    private Version version = null;
    private KeyId keyId = null;
    private KeyEncryptionAlgorithmIdentifier keyEncryptionAlgorithm = null;
    private EncryptedKey encryptedKey = null;

    public Version getVersion() {
        return version;
    }

    public void setVersion(Version version) {
        this.version = version;
    }

    public KeyId getKeyId() {
        return keyId;
    }

    public void setKeyId(KeyId keyId) {
        this.keyId = keyId;
    }

    public KeyEncryptionAlgorithmIdentifier getKeyEncryptionAlgorithm() {
        return keyEncryptionAlgorithm;
    }

    public void setKeyEncryptionAlgorithm(KeyEncryptionAlgorithmIdentifier keyEncryptionAlgorithm) {
        this.keyEncryptionAlgorithm = keyEncryptionAlgorithm;
    }

    public EncryptedKey getEncryptedKey() {
        return encryptedKey;
    }

    public void setEncryptedKey(EncryptedKey encryptedKey) {
        this.encryptedKey = encryptedKey;
    }

    public int encode(BerByteArrayOutputStream os) throws IOException {
        return encode(os, true);
    }

    public int encode(BerByteArrayOutputStream os, boolean withTag) throws IOException {
        int codeLength = 0;
        // Reverse order is needed because each write goes in front of the bytes already written.
        codeLength += encryptedKey.encode(os, true);
        codeLength += keyEncryptionAlgorithm.encode(os, true);
        codeLength += keyId.encode(os, true);
        codeLength += version.encode(os, true);

        // The length is computed from the bytes of the four fields only, so it is written after
        // them and before the tag.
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
        // The declared length is added to the returned count right away; the comparison at the end
        // verifies that the fields really consumed it.
        codeLength += totalLength;

        version = new Version();
        subCodeLength += version.decode(is, true);
        keyId = new KeyId();
        subCodeLength += keyId.decode(is, true);
        keyEncryptionAlgorithm = new KeyEncryptionAlgorithmIdentifier();
        subCodeLength += keyEncryptionAlgorithm.decode(is, true);
        encryptedKey = new EncryptedKey();
        subCodeLength += encryptedKey.decode(is, true);
        // For example, a length of 50 with fields reading 50 bytes succeeds; a field that reads
        // past the end makes the sum too large and is rejected.
        if (subCodeLength == totalLength) {
            return codeLength;
        }
        throw new IOException("Unexpected end of sequence, length tag: " + totalLength + ", actual sequence length: " + subCodeLength);
    }
}
