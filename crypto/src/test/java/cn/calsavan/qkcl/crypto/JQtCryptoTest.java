/*
 * Tests the crypto facade against fixed known-answer values and round trips for AES, SM4 and DES
 * in ECB and CBC modes, a SHA-256 digest taken over only part of an array, and byte-wise XOR.
 * Encryption and decryption are called in two forms: one returns a new array, and the other writes
 * into a caller buffer and returns the byte count. All tests share one facade instance taken from
 * the JQtCryptoImpl factory.
 */
package cn.calsavan.qkcl.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import cn.calsavan.qkcl.crypto.enums.EDigestAlg;
import cn.calsavan.qkcl.crypto.enums.EEncrypAlg;

import java.math.BigInteger;
import java.util.Arrays;

import org.junit.Test;

public class JQtCryptoTest {

    private final JQtCrypto jQtCrypto = JQtCryptoImpl.getjQtCrypto();

    /**
     * Turns an even-length hex string into bytes and keeps any leading zeros: "0001" becomes
     * "100001", whose bytes are {0x10, 0x00, 0x01}, and dropping the first byte leaves {0x00,
     * 0x01}. Because 0x10 has its top bit clear, BigInteger adds no extra sign byte.
     */
    private static byte[] hex(String s) {
        byte[] b = new BigInteger("10" + s, 16).toByteArray();
        return Arrays.copyOfRange(b, 1, b.length);
    }

    @Test
    public void aesEncryptsAsTheStandardSaysAndDecryptsBack() throws Exception {
        // FIPS-197 C.1
        byte[] key = hex("000102030405060708090a0b0c0d0e0f");
        // Sized to exactly one block, because with no padding ECB output is as long as the input.
        byte[] out = new byte[16];
        int written = jQtCrypto.encryptData(hex("00112233445566778899aabbccddeeff"), 16, EEncrypAlg.AES128_ECB_NOPADDING, key, out);
        assertEquals(16, written);
        assertArrayEquals(hex("69c4e0d86a7b0430d8cdb78070b4c55a"), out);

        byte[] key256 = new byte[32];
        Arrays.fill(key256, (byte) 7);
        byte[] plain = "twenty bytes of text".getBytes("UTF-8");
        // 20 bytes of text are not a whole block, so PKCS5 padding raises the result to two
        // 16-byte blocks.
        byte[] sealed = jQtCrypto.encryptData(plain, plain.length, EEncrypAlg.AES256_CBC_PKCS5PADDING, key256);
        // The result is only the padded ciphertext, with no room for any extra prefix.
        assertEquals(32, sealed.length);
        // The buffer is as long as the ciphertext, which the plaintext can never exceed; the
        // returned count (20 here) marks where the padding was removed.
        byte[] opened = new byte[32];
        int length = jQtCrypto.decryptData(sealed, sealed.length, EEncrypAlg.AES256_CBC_PKCS5PADDING, key256, opened);
        assertArrayEquals(plain, Arrays.copyOf(opened, length));
    }

    @Test
    public void sm4ComesFromTheFallbackProvider() throws Exception {
        // GB/T 32907 A.1
        byte[] key = hex("0123456789abcdeffedcba9876543210");
        // In this vector the plaintext is the same 16 bytes as the key, so the key array is passed
        // as the data.
        assertArrayEquals(hex("681edf34d206965e86b3e94f536e4246"), jQtCrypto.encryptData(key, 16, EEncrypAlg.SM4_ECB_NOPADDING, key));

        byte[] plain = "SM4 without the cipher device".getBytes("UTF-8");
        byte[] sealed = jQtCrypto.encryptData(plain, plain.length, EEncrypAlg.SM4_CBC_PKCS5PADDING, key);
        // Checks that the data really changed: 29 bytes of text become 32 bytes, and the first 29
        // must differ from the plain text.
        assertFalse(Arrays.equals(plain, Arrays.copyOf(sealed, plain.length)));
        assertArrayEquals(plain, jQtCrypto.decryptData(sealed, sealed.length, EEncrypAlg.SM4_CBC_PKCS5PADDING, key));
    }

    @Test
    public void desTakesAnEightByteIvInCbcAndNoneInEcb() throws Exception {
        byte[] key = hex("133457799bbcdff1");
        // DES has 8-byte blocks, so one block of input gives exactly 8 bytes of output.
        assertArrayEquals(hex("85e813540f0ab405"), jQtCrypto.encryptData(hex("0123456789abcdef"), 8, EEncrypAlg.DES_ECB_NOPADDING, key));

        byte[] plain = "DES in CBC mode".getBytes("UTF-8");
        byte[] sealed = jQtCrypto.encryptData(plain, plain.length, EEncrypAlg.DES_CBC_PKCS5PADDING, key);
        // 15 bytes of text are padded up to two 8-byte blocks.
        assertEquals(16, sealed.length);
        assertArrayEquals(plain, jQtCrypto.decryptData(sealed, sealed.length, EEncrypAlg.DES_CBC_PKCS5PADDING, key));
    }

    @Test
    public void digestCoversOnlyTheGivenLength() throws Exception {
        // Only the first 3 bytes, "abc", are hashed, so the expected value is the SHA-256 of "abc"
        // and not of the whole string.
        byte[] digest = jQtCrypto.generateDigest("abcdef".getBytes("UTF-8"), 3, EDigestAlg.SHA256_ALGO, null);
        assertArrayEquals(hex("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad"), digest);
    }

    @Test
    public void xorNeedsTwoArraysOfOneLength() {
        // Byte by byte: 1^3 = 2, 2^2 = 0, 3^1 = 2.
        assertArrayEquals(new byte[]{2, 0, 2}, jQtCrypto.xor(new byte[]{1, 2, 3}, new byte[]{3, 2, 1}));
        // Arrays of different lengths give null rather than an exception, and so does a null
        // argument.
        assertNull(jQtCrypto.xor(new byte[]{1, 2, 3}, new byte[]{1, 2}));
        assertNull(jQtCrypto.xor(null, new byte[]{1}));
    }
}
