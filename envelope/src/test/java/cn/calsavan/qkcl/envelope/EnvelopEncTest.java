/*
 * Exercises the envelope service from EnvelopEnc.getInstance end to end. It encrypts files and
 * byte arrays for several recipients, decrypts as each recipient, edits recipient lists, and stops
 * and resumes a running file encryption. Each recipient pairs a random key with a key id filled
 * with one repeated byte and uses AES-256-CBC. Files live in a JUnit temporary folder that is
 * removed after each test. The helpers seal and open wrap the file calls, and open also compares
 * what it writes with the plain file.
 */
package cn.calsavan.qkcl.envelope;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.calsavan.qkcl.crypto.enums.EEncrypAlg;
import cn.calsavan.qkcl.envelope.enums.EOpType;
import cn.calsavan.qkcl.envelope.exception.EnvelopEncErrorException;
import cn.calsavan.qkcl.envelope.future.StopableFuture;
import cn.calsavan.qkcl.envelope.pojo.QtKey;
import cn.calsavan.qkcl.envelope.pojo.QtKeyId;
import cn.calsavan.qkcl.envelope.pojo.QtRecipientInfo;
import cn.calsavan.qkcl.envelope.pojo.ResultInfo;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EnvelopEncTest {

    /**
     * The one algorithm used for every recipient and for the content.
     */
    private static final EEncrypAlg ALG = EEncrypAlg.AES256_CBC_PKCS5PADDING;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final EnvelopEncInterface envelopEnc = EnvelopEnc.getInstance();
    /**
     * JUnit builds a new instance for each test, so every test gets fresh random keys for ids 1, 2
     * and 3.
     */
    private final QtRecipientInfo a = recipient(1);
    private final QtRecipientInfo b = recipient(2);
    private final QtRecipientInfo c = recipient(3);

    /**
     * Calling recipient(1) twice gives the same key id with two different keys; the modify test
     * relies on this.
     */
    private static QtRecipientInfo recipient(int id) {
        QtRecipientInfo info = new QtRecipientInfo();
        info.seteEncrypAlg(ALG);
        QtKey key = new QtKey();
        key.randomValue();
        info.setKey(key);
        QtKeyId keyId = new QtKeyId();
        Arrays.fill(keyId.getBuffer(), (byte) id);
        info.setKeyId(keyId);
        return info;
    }

    private static byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        // The generator is seeded with the length, so calls with the same size always give the
        // same bytes.
        new Random(length).nextBytes(bytes);
        return bytes;
    }

    private File plainFile() throws Exception {
        File plain = folder.newFile("plain.bin");
        Files.write(plain.toPath(), randomBytes(300000));
        return plain;
    }

    private File seal(File plain, List<QtRecipientInfo> recipients) throws Exception {
        File sealed = new File(folder.getRoot(), "sealed.dat");
        // get blocks until the background encryption ends; true means the envelope was written.
        assertTrue(envelopEnc.encryptFile(plain.getPath(), recipients, ALG, sealed.getPath()).get());
        return sealed;
    }

    /** Opens the file as the recipient into a new folder; gives the name, or null. */
    private String open(String sealed, QtRecipientInfo as, File plain) throws Exception {
        File outPath = folder.newFolder();
        // The future yields the stored original name, or null when this recipient cannot open the
        // envelope.
        String name = envelopEnc.decryptFile(sealed, as.getKeyId(), as.getKey(), outPath.getPath()).get();
        if (name == null) {
            // On refusal, nothing may be left in the output folder.
            assertEquals(0, outPath.list().length);
        } else {
            assertArrayEquals(Files.readAllBytes(plain.toPath()), Files.readAllBytes(new File(outPath, name).toPath()));
        }
        return name;
    }

    @Test(timeout = 120000)
    public void encryptFileRunsOnItsThreadAndCanBeStoppedAndResumedBetweenParts() throws Exception {
        // three parts: two of 100 MiB and one byte
        File plain = folder.newFile("large.bin");
        try (RandomAccessFile file = new RandomAccessFile(plain, "rw")) {
            // setLength makes a zero-filled file of 2 × 104857600 + 1 = 209715201 bytes, which
            // splits into the three parts the comment above describes.
            file.setLength(2L * 100 * 1024 * 1024 + 1);
        }
        File sealed = new File(folder.getRoot(), "sealed.dat");
        StopableFuture<Boolean> future = envelopEnc.encryptFile(plain.getPath(), Arrays.asList(a, b), ALG, sealed.getPath());
        // Waits for the first nonzero progress, which is reported once the first part is written.
        while (future.getProcessPercent() == 0f) {
            Thread.sleep(10);
        }
        // the first part is written; stop while the second one is under way
        Thread.sleep(100);
        // Stop lets the part in progress finish, so progress stops at two of three parts.
        future.stop();
        while (future.getProcessPercent() < 0.6f) {
            Thread.sleep(10);
        }
        // The extra wait checks that progress does not move on while the future is stopped.
        Thread.sleep(500);
        // A tolerance of 0 means the reported value must be exactly the float 0.6667f.
        assertEquals(0.6667f, future.getProcessPercent(), 0f);
        assertFalse(future.isDone());
        future.resume();
        assertTrue(future.get());
        assertEquals(1.0f, future.getProcessPercent(), 0f);
        // The result must decrypt as recipient a and match the plain file byte for byte.
        assertEquals("large.bin", open(sealed.getPath(), a, plain));
    }

    @Test
    public void encryptFileSealsForRecipientsWhoseHeaderPassesAThousandBytes() throws Exception {
        List<QtRecipientInfo> recipients = new ArrayList<>();
        // Twenty recipients give a header of more than a thousand bytes, and the last recipient
        // (id 20) must still open the file.
        for (int id = 1; id <= 20; id++) {
            recipients.add(recipient(id));
        }
        File plain = plainFile();
        assertEquals("plain.bin", open(seal(plain, recipients).getPath(), recipients.get(19), plain));
    }

    @Test
    public void decryptFileWritesTheOriginalUnderItsNameForRecipientsOnly() throws Exception {
        File plain = plainFile();
        String sealed = seal(plain, Arrays.asList(a, b)).getPath();
        assertEquals("plain.bin", open(sealed, b, plain));
        // c was never a recipient, so opening as c yields null and writes nothing.
        assertNull(open(sealed, c, plain));

        // a stored name that leads out of the folder is written nowhere
        File named = new File(folder.getRoot(), "named.dat");
        // The byte-array output, saved as a file, is opened by decryptFile below, so both calls
        // share one format. The stored name leads to the parent of the output folder.
        Files.write(named.toPath(), envelopEnc.encryptByteArray(randomBytes(10), Arrays.asList(a), ALG, "../outside.bin"));
        assertNull(open(named.getPath(), a, plain));
        // The parent of each new output folder is the temporary root, so the file would have
        // appeared there.
        assertFalse(new File(folder.getRoot(), "outside.bin").exists());
    }

    @Test
    public void modifyRecipientInfoRewritesTheRecipientsInPlace() throws Exception {
        File plain = plainFile();
        String sealed = seal(plain, Arrays.asList(a)).getPath();

        // Every call returns the path to use next, and a's key id and key authorize the change.
        // Here b is added next to a.
        sealed = envelopEnc.modifyRecipientInfo(EOpType.OP_ADD, sealed, a.getKeyId(), a.getKey(), Arrays.asList(b));
        assertEquals("plain.bin", open(sealed, b, plain));

        // As b, remove a; after this a can no longer open the envelope.
        sealed = envelopEnc.modifyRecipientInfo(EOpType.OP_REMOVE, sealed, b.getKeyId(), b.getKey(), Arrays.asList(a));
        assertNull(open(sealed, a, plain));

        // As b, replace with c: c can open the envelope and b no longer can.
        sealed = envelopEnc.modifyRecipientInfo(EOpType.OP_REPLACE, sealed, b.getKeyId(), b.getKey(), Arrays.asList(c));
        assertEquals("plain.bin", open(sealed, c, plain));
        assertNull(open(sealed, b, plain));
    }

    @Test
    public void encryptByteArraySealsForEachRecipientAndNeedsANameAndAnEnvelopeAlgorithm() throws Exception {
        byte[] plain = randomBytes(1000);
        byte[] sealed = envelopEnc.encryptByteArray(plain, Arrays.asList(a, b), ALG, "bytes");
        // Each recipient recovers both the same name and the same content.
        for (QtRecipientInfo as : Arrays.asList(a, b)) {
            ResultInfo result = envelopEnc.decryptByteArray(sealed, as.getKeyId(), as.getKey());
            assertEquals("bytes", result.getName());
            assertArrayEquals(plain, result.getContent());
        }
        // An empty name is refused.
        expectRefused(() -> envelopEnc.encryptByteArray(plain, Arrays.asList(a), ALG, ""));
        // SM4 is refused as the envelope algorithm here, while AES-256-CBC is accepted.
        expectRefused(() -> envelopEnc.encryptByteArray(plain, Arrays.asList(a), EEncrypAlg.SM4_CBC_PKCS5PADDING, "bytes"));
    }

    @Test
    public void decryptByteArrayRefusesAnUnknownKeyIdAndAChangedBody() throws Exception {
        byte[] sealed = envelopEnc.encryptByteArray(randomBytes(64), Arrays.asList(a), ALG, "bytes");
        // b's key id is not in this envelope, so decryption is refused rather than giving null.
        expectRefused(() -> envelopEnc.decryptByteArray(sealed, b.getKeyId(), b.getKey()));

        // 64 bytes make an 80-byte body; a change in its first block leaves the padding whole
        sealed[sealed.length - 80] ^= 1;
        try {
            envelopEnc.decryptByteArray(sealed, a.getKeyId(), a.getKey());
            fail("a changed body must fail the digest check");
        } catch (EnvelopEncErrorException e) {
            // The exact message identifies the digest check as the cause, not a padding or key
            // error.
            assertEquals("check the digest failed", e.getMessage());
        }
    }

    @Test
    public void modifyRecipientInfoForByteArraySkipsKnownKeyIdsAndKeepsOneRecipient() throws Exception {
        byte[] plain = randomBytes(100);
        byte[] sealed = envelopEnc.encryptByteArray(plain, Arrays.asList(a, b), ALG, "bytes");

        QtRecipientInfo otherKeyForA = recipient(1);
        byte[] added = envelopEnc.modifyRecipientInfoForByteArray(EOpType.OP_ADD, sealed, a.getKeyId(), a.getKey(), Arrays.asList(otherKeyForA));
        // otherKeyForA reuses a's key id, so the add is skipped and the envelope keeps its size.
        assertEquals(sealed.length, added.length);

        // Removing every recipient is refused, because at least one must remain.
        expectRefused(() -> envelopEnc.modifyRecipientInfoForByteArray(EOpType.OP_REMOVE, sealed, a.getKeyId(), a.getKey(), Arrays.asList(a, b)));

        byte[] removed = envelopEnc.modifyRecipientInfoForByteArray(EOpType.OP_REMOVE, sealed, a.getKeyId(), a.getKey(), Arrays.asList(b));
        expectRefused(() -> envelopEnc.decryptByteArray(removed, b.getKeyId(), b.getKey()));
        // After b is removed, a still recovers the original.
        assertArrayEquals(plain, envelopEnc.decryptByteArray(removed, a.getKeyId(), a.getKey()).getContent());
    }

    /**
     * Lets lambdas that return a value and throw checked exceptions be passed to expectRefused.
     */
    private interface Call {
        Object run() throws Exception;
    }

    /**
     * Passes only when EnvelopEncErrorException is thrown; returning normally fails the test, and
     * any other exception propagates out of the test.
     */
    private static void expectRefused(Call call) throws Exception {
        try {
            call.run();
            fail("expected EnvelopEncErrorException");
        } catch (EnvelopEncErrorException e) {
            // refused as the code means
        }
    }
}
