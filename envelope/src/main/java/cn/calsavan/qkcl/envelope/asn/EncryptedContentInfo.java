/*
 * Encodes and decodes a BER SEQUENCE made of a content name, a content encryption algorithm and an
 * optional encrypted content. The encrypted content carries the implicit context tag [0],
 * primitive, in place of its own tag. Encoding writes backward: the optional content and its tag
 * byte first, then the algorithm, the name, the length and the outer tag. Decoding reads the two
 * required fields and stops if they fill the declared length; otherwise it expects the [0] tag
 * followed by the content.
 */
package cn.calsavan.qkcl.envelope.asn;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import org.openmuc.jasn1.ber.BerByteArrayOutputStream;
import org.openmuc.jasn1.ber.BerLength;
import org.openmuc.jasn1.ber.BerTag;

public class EncryptedContentInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final BerTag tag = new BerTag(BerTag.UNIVERSAL_CLASS, BerTag.CONSTRUCTED, 16);

    private ContentName contentName = null;
    private ContentEncryptionAlgorithmIdentifier contentEncryptionAlgorithm = null;
    private EncryptedContent encryptedContent = null;

    public ContentName getContentName() {
        return contentName;
    }

    public void setContentName(ContentName contentName) {
        this.contentName = contentName;
    }

    public ContentEncryptionAlgorithmIdentifier getContentEncryptionAlgorithm() {
        return contentEncryptionAlgorithm;
    }

    public void setContentEncryptionAlgorithm(ContentEncryptionAlgorithmIdentifier contentEncryptionAlgorithm) {
        this.contentEncryptionAlgorithm = contentEncryptionAlgorithm;
    }

    public EncryptedContent getEncryptedContent() {
        return encryptedContent;
    }

    public int encode(BerByteArrayOutputStream os) throws IOException {
        return encode(os, true);
    }

    public int encode(BerByteArrayOutputStream os, boolean withTag) throws IOException {
        int codeLength = 0;
        // The encrypted content is optional; when it is null, neither it nor its tag byte is
        // written.
        if (encryptedContent != null) {
            // It is encoded without its own universal tag (false), because the implicit [0] tag
            // written next takes its place.
            codeLength += encryptedContent.encode(os, false);
            // write tag: CONTEXT_CLASS, PRIMITIVE, 0
            os.write(0x80);
            // The hand-written tag byte must be counted here, or the enclosing length would come
            // out one byte short. 0x80 is context class with tag number 0.
            codeLength += 1;
        }

        // Both required fields must be non-null here, otherwise encode throws a
        // NullPointerException.
        codeLength += contentEncryptionAlgorithm.encode(os, true);
        codeLength += contentName.encode(os, true);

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
        // Scratch tag, used only to read the optional field's tag.
        BerTag berTag = new BerTag();
        if (withTag) {
            codeLength += tag.decodeAndCheck(is);
        }

        BerLength length = new BerLength();
        codeLength += length.decode(is);
        int totalLength = length.val;
        codeLength += totalLength;

        contentName = new ContentName();
        subCodeLength += contentName.decode(is, true);
        contentEncryptionAlgorithm = new ContentEncryptionAlgorithmIdentifier();
        subCodeLength += contentEncryptionAlgorithm.decode(is, true);
        // If the two required fields use up the declared length, there is no encrypted content and
        // decoding ends without touching that field.
        if (subCodeLength == totalLength) {
            return codeLength;
        }

        // The tag bytes count toward the content length, the same as the field bytes do.
        subCodeLength += berTag.decode(is);
        // Only a context [0] primitive tag is accepted; any other tag falls through to the
        // exception.
        if (berTag.equals(BerTag.CONTEXT_CLASS, BerTag.PRIMITIVE, 0)) {
            encryptedContent = new EncryptedContent();
            subCodeLength += encryptedContent.decode(is, false);
            if (subCodeLength == totalLength) {
                return codeLength;
            }
        }
        // Reached when the optional tag does not match, or when the fields read do not add up to
        // the declared length.
        throw new IOException("Unexpected end of sequence, length tag: " + totalLength + ", actual sequence length: " + subCodeLength);
    }
}
