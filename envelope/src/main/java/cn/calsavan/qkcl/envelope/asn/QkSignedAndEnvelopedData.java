/*
 * Encodes and decodes the outer BER SEQUENCE of the envelope: a version, a SET of recipient infos,
 * a digest info and an encrypted content info, in that order. Each part has its own encode and
 * decode, called with its tag. Encoding writes the parts last to first into jasn1's
 * backward-filling stream, then the content length and the tag. Decoding reads them in forward
 * order and rejects a sequence whose parts do not add up to the declared length.
 */
package cn.calsavan.qkcl.envelope.asn;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import org.openmuc.jasn1.ber.BerByteArrayOutputStream;
import org.openmuc.jasn1.ber.BerLength;
import org.openmuc.jasn1.ber.BerTag;

public class QkSignedAndEnvelopedData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Universal, constructed, number 16 is the SEQUENCE tag that decoding checks for.
     */
    public static final BerTag tag = new BerTag(BerTag.UNIVERSAL_CLASS, BerTag.CONSTRUCTED, 16);

    /**
     * Every part must be set before encode, because each one is dereferenced without a null check.
     */
    private Version version = null;
    private RecipientInfos recipientInfos = null;
    private DigestInfo digestInfo = null;
    private EncryptedContentInfo encryptedContentInfo = null;

    public Version getVersion() {
        return version;
    }

    public void setVersion(Version version) {
        this.version = version;
    }

    public RecipientInfos getRecipientInfos() {
        return recipientInfos;
    }

    public void setRecipientInfos(RecipientInfos recipientInfos) {
        this.recipientInfos = recipientInfos;
    }

    public DigestInfo getDigestInfo() {
        return digestInfo;
    }

    public void setDigestInfo(DigestInfo digestInfo) {
        this.digestInfo = digestInfo;
    }

    public EncryptedContentInfo getEncryptedContentInfo() {
        return encryptedContentInfo;
    }

    public void setEncryptedContentInfo(EncryptedContentInfo encryptedContentInfo) {
        this.encryptedContentInfo = encryptedContentInfo;
    }

    public int encode(BerByteArrayOutputStream os) throws IOException {
        return encode(os, true);
    }

    public int encode(BerByteArrayOutputStream os, boolean withTag) throws IOException {
        int codeLength = 0;
        // Written in reverse order because the stream is filled from its end, so the version comes
        // first in the output.
        codeLength += encryptedContentInfo.encode(os, true);
        codeLength += digestInfo.encode(os, true);
        codeLength += recipientInfos.encode(os, true);
        codeLength += version.encode(os, true);

        // The length covers only the content bytes, so it must follow all four parts and come
        // before the tag.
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
        // The returned count includes the declared length up front, on the assumption that the
        // nested reads consume exactly that many bytes; the check below confirms it.
        codeLength += totalLength;

        // Each part is created fresh and replaces any earlier value, so an instance can be decoded
        // into again.
        version = new Version();
        subCodeLength += version.decode(is, true);
        recipientInfos = new RecipientInfos();
        subCodeLength += recipientInfos.decode(is, true);
        digestInfo = new DigestInfo();
        subCodeLength += digestInfo.decode(is, true);
        encryptedContentInfo = new EncryptedContentInfo();
        subCodeLength += encryptedContentInfo.decode(is, true);
        // The parts read must equal the declared content length exactly; a shortfall or an overrun
        // is rejected.
        if (subCodeLength == totalLength) {
            return codeLength;
        }
        throw new IOException("Unexpected end of sequence, length tag: " + totalLength + ", actual sequence length: " + subCodeLength);
    }
}
