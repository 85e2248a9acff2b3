/*
 * Implements JQtCrypto on the JCE. A lazily built singleton registers the Bouncy Castle and
 * SwxaJCE providers once. Each encrypt or decrypt call then borrows a Cipher from a per-algorithm
 * pool, initialises it with the caller's key (plus an IV when the algorithm asks for one), runs
 * one doFinal and puts the Cipher back. The pool is a map from EEncrypAlg to a queue and is shared
 * by all threads. A Cipher belongs to a single call between poll and add, so two calls never use
 * one instance at once. Digest and XOR touch no shared state.
 */
package cn.calsavan.qkcl.crypto;

import cn.calsavan.qkcl.crypto.enums.EDigestAlg;
import cn.calsavan.qkcl.crypto.enums.EEncrypAlg;

import com.sansec.jce.provider.SwxaProvider;

import java.security.MessageDigest;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JQtCryptoImpl implements JQtCrypto {
    static final Logger logger = LoggerFactory.getLogger(JQtCryptoImpl.class);
    /**
     * Volatile is what makes the double-checked locking in getjQtCrypto work: without it, another
     * thread could see a reference to a partly built instance.
     */
    private static volatile JQtCryptoImpl jQtCrypto = null;
    /**
     * IV calls take only the first getBlockSize() bytes of this array, for example 16 for AES or
     * SM4 and 8 for DES.
     */
    private byte[] iv = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Keyed by enum constant, so AES128_CBC_NOPADDING and AES256_CBC_NOPADDING keep separate
     * queues even though they share a transformation string.
     */
    private ConcurrentHashMap<EEncrypAlg, ConcurrentLinkedQueue<Cipher>> cipherPool = new ConcurrentHashMap<>();

    private JQtCryptoImpl() {
        logger.info("Start init Cipher");

        try {
            logger.info("Start to load BouncyCastleProvider...");
            // Catching Throwable means a missing provider class only logs an error and does not
            // stop construction. addProvider appends to the end of the preference list, so
            // getInstance without a provider name still tries earlier providers first.
            Security.addProvider(new BouncyCastleProvider());
            logger.info("BouncyCastleProvider load success");
        } catch (Throwable e) {
            logger.error("BouncyCastleProvider load failed,caught exception:", e);
        }

        try {
            logger.info("Start to load SwxaProvider...");
            Security.addProvider(new SwxaProvider());
            logger.info("SwxaProvider load success");
        } catch (Throwable e) {
            logger.error("SwxaProvider load failed,caught exception:", e);
        }

    }

    public static JQtCryptoImpl getjQtCrypto() {
        if (jQtCrypto == null) {
            // The second null check inside the lock stops two threads that both saw null from each
            // building an instance.
            synchronized (JQtCryptoImpl.class) {
                if (jQtCrypto == null) {
                    jQtCrypto = new JQtCryptoImpl();
                }
            }
        }

        return jQtCrypto;
    }

    /**
     * Writes the output into outBuf starting at index 0 and returns the number of bytes written;
     * doFinal throws ShortBufferException if outBuf is too small. For example, 20 bytes under
     * AES/CBC/PKCS5PADDING produce 32 bytes. NOPADDING needs sourceLength to be a multiple of the
     * block size.
     */
    public int encryptData(byte[] source, int sourceLength, EEncrypAlg alg, byte[] key, byte[] outBuf) throws Exception {
        logger.info("Encrypt Alg is {}", alg.getName());
        Cipher cipher = this.getCipher(alg);
        // Init runs on every call, so a pooled Cipher never keeps the key or mode from its last
        // user. If init throws, the Cipher is not put back, and a later getCipher simply creates a
        // new one.
        if (alg.isNeedIv()) {
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, alg.getSimpleName()), new IvParameterSpec(this.iv, 0, cipher.getBlockSize()));
        } else {
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, alg.getSimpleName()));
        }

        int written;
        try {
            written = cipher.doFinal(source, 0, sourceLength, outBuf);
        } catch (Exception e) {
            logger.error("Encrypt Error!");
            throw e;
        } finally {
            // Runs in finally, so the Cipher goes back to the pool whether doFinal succeeds or
            // throws; the next user re-initialises it anyway.
            if (cipher != null) {
                this.putCipher(alg, cipher);
            }

        }

        return written;
    }

    public byte[] encryptDataInternal(byte[] source, int sourceLength, EEncrypAlg alg) throws Exception {
        return new byte[0];
    }

    /**
     * Same flow as the buffer form, but doFinal allocates and returns an array sized to the actual
     * output.
     */
    public byte[] encryptData(byte[] source, int sourceLength, EEncrypAlg alg, byte[] key) throws Exception {
        logger.info("Encrypt Alg is {}", alg.getName());
        Cipher cipher = this.getCipher(alg);
        if (alg.isNeedIv()) {
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, alg.getSimpleName()), new IvParameterSpec(this.iv, 0, cipher.getBlockSize()));
        } else {
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, alg.getSimpleName()));
        }

        byte[] result;
        try {
            result = cipher.doFinal(source, 0, sourceLength);
        } catch (Exception e) {
            logger.error("Encrypt Error!");
            throw e;
        } finally {
            if (cipher != null) {
                this.putCipher(alg, cipher);
            }

        }

        return result;
    }

    /**
     * Hashes the first sourceLength bytes with a fresh MessageDigest on each call; SHA-256 returns
     * 32 bytes.
     */
    public byte[] generateDigest(byte[] source, int sourceLength, EDigestAlg digestAlg, byte[] key) throws Exception {
        MessageDigest messageDigest = MessageDigest.getInstance(digestAlg.getName());
        messageDigest.update(source, 0, sourceLength);
        return messageDigest.digest();
    }

    /**
     * Returns null when either argument is null or the lengths differ; otherwise returns a new
     * array. Example: {0x0F, 0x01} xor {0xFF, 0x01} gives {0xF0, 0x00}.
     */
    public byte[] xor(byte[] b1, byte[] b2) {
        if (b1 != null && b2 != null) {
            if (b1.length != b2.length) {
                logger.error("argument size error");
                return null;
            } else {
                byte[] b3 = new byte[b1.length];

                for(int i = 0; i < b1.length; ++i) {
                    b3[i] = (byte)(b1[i] ^ b2[i]);
                }

                return b3;
            }
        } else {
            logger.error("argument is null");
            return null;
        }
    }

    /**
     * Mirror of the buffer-form encrypt in DECRYPT_MODE. With PKCS5PADDING the returned count
     * leaves out the padding: 32 ciphertext bytes of a 20-byte message return 20.
     */
    public int decryptData(byte[] source, int sourceLength, EEncrypAlg alg, byte[] key, byte[] outBuf) throws Exception {
        logger.info("Decrypt Alg is {}", alg.getName());
        Cipher cipher = this.getCipher(alg);
        if (alg.isNeedIv()) {
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, alg.getSimpleName()), new IvParameterSpec(this.iv, 0, cipher.getBlockSize()));
        } else {
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, alg.getSimpleName()));
        }

        int written;
        try {
            written = cipher.doFinal(source, 0, sourceLength, outBuf);
        } catch (Exception e) {
            logger.error("Decrypt Error!");
            throw e;
        } finally {
            if (cipher != null) {
                this.putCipher(alg, cipher);
            }

        }

        return written;
    }

    /**
     * The returned array already has any PKCS5 padding stripped.
     */
    public byte[] decryptData(byte[] source, int sourceLength, EEncrypAlg alg, byte[] key) throws Exception {
        logger.info("Decrypt Alg is {}", alg.getName());
        Cipher cipher = this.getCipher(alg);
        if (alg.isNeedIv()) {
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, alg.getSimpleName()), new IvParameterSpec(this.iv, 0, cipher.getBlockSize()));
        } else {
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, alg.getSimpleName()));
        }

        byte[] result;
        try {
            result = cipher.doFinal(source, 0, sourceLength);
        } catch (Exception e) {
            logger.error("Decrypt Error!");
            throw e;
        } finally {
            if (cipher != null) {
                this.putCipher(alg, cipher);
            }

        }

        return result;
    }

    /**
     * Reuses a pooled Cipher for alg when the queue has one, otherwise creates a new one. The
     * caller must hand it back through putCipher.
     */
    private Cipher getCipher(EEncrypAlg alg) throws Exception {
        ConcurrentLinkedQueue<Cipher> cipherQueue = this.cipherPool.get(alg);
        if (cipherQueue == null) {
            // The lock and recheck stop two threads on first use of alg from each putting a queue
            // into the map and losing one of them.
            synchronized (JQtCryptoImpl.class) {
                cipherQueue = this.cipherPool.get(alg);
                if (cipherQueue == null) {
                    cipherQueue = new ConcurrentLinkedQueue<>();
                    this.cipherPool.put(alg, cipherQueue);
                }
            }
        }

        // poll returns null on an empty queue, so the pool grows to the peak number of concurrent
        // users per algorithm and is never trimmed.
        Cipher cipher = cipherQueue.poll();
        if (cipher == null) {
            // Only the four SM4 constants ask for the SwxaJCE provider; every other algorithm
            // searches the registered providers in order.
            if (alg != EEncrypAlg.SM4_CBC_NOPADDING && alg != EEncrypAlg.SM4_CBC_PKCS5PADDING && alg != EEncrypAlg.SM4_ECB_NOPADDING && alg != EEncrypAlg.SM4_ECB_PKCS5PADDING) {
                cipher = Cipher.getInstance(alg.getName());
                logger.info("Default JCE load success");
            } else {
                logger.info("Try to load SwxaJCE");

                try {
                    cipher = Cipher.getInstance(alg.getName(), "SwxaJCE");
                    logger.info("SwxaJCE load success");
                } catch (NoSuchProviderException e) {
                    logger.warn("SwxaJCE is not Support,caught Exception:{}", e);
                    logger.warn("Try to load default JCE");
                    cipher = Cipher.getInstance(alg.getName());
                }
            }
        }

        return cipher;
    }

    /**
     * Assumes the queue for alg already exists; that holds because every caller has called
     * getCipher for the same alg first.
     */
    private void putCipher(EEncrypAlg alg, Cipher cipher) {
        ConcurrentLinkedQueue<Cipher> cipherQueue = this.cipherPool.get(alg);
        cipherQueue.add(cipher);
    }
}
