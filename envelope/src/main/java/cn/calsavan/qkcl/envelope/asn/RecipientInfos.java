/*
 * Encodes and decodes a BER SET OF recipient entries. encode walks the list from last to first, so
 * the backward-filling stream leaves the entries in list order. decode reads entries until the
 * declared length is used up and rejects a final entry that runs past it.
 */
package cn.calsavan.qkcl.envelope.asn;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.openmuc.jasn1.ber.BerByteArrayOutputStream;
import org.openmuc.jasn1.ber.BerLength;
import org.openmuc.jasn1.ber.BerTag;

public class RecipientInfos implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Universal, constructed, number 17 is the SET tag.
     */
    public static final BerTag tag = new BerTag(BerTag.UNIVERSAL_CLASS, BerTag.CONSTRUCTED, 17);

    private List<RecipientInfo> seqOf = new ArrayList<RecipientInfo>();

    /**
     * Returns the backing list itself, so callers add entries to it directly before encoding.
     */
    public List<RecipientInfo> getRecipientInfo() {
        return seqOf;
    }

    public int encode(BerByteArrayOutputStream os) throws IOException {
        return encode(os, true);
    }

    public int encode(BerByteArrayOutputStream os, boolean withTag) throws IOException {
        int codeLength = 0;
        // A list of size 0 writes no entries, only a zero length and the tag.
        for (int i = (seqOf.size() - 1); i >= 0; i--) {
            codeLength += seqOf.get(i).encode(os, true);
        }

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

        // Entries are appended to the existing list without clearing it. A zero length reads no
        // entries.
        while (subCodeLength < totalLength) {
            RecipientInfo element = new RecipientInfo();
            subCodeLength += element.decode(is, true);
            seqOf.add(element);
        }
        // Only an overrun is possible here: the loop exits as soon as the sum reaches or passes
        // totalLength.
        if (subCodeLength != totalLength) {
            throw new IOException("Decoded SetOf or SequenceOf has wrong length. Expected " + totalLength + " but has " + subCodeLength);
        }
        codeLength += subCodeLength;

        return codeLength;
    }
}
