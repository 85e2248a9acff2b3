/*
 * Declares the crypto operations the program calls: symmetric encryption and decryption chosen by
 * an EEncrypAlg, digests chosen by an EDigestAlg, and bytewise XOR. Encrypt and decrypt each have
 * two forms: one fills a caller buffer and returns the byte count, the other returns a new array.
 */
package cn.calsavan.qkcl.crypto;

import cn.calsavan.qkcl.crypto.enums.EDigestAlg;
import cn.calsavan.qkcl.crypto.enums.EEncrypAlg;

public interface JQtCrypto {
    int encryptData(byte[] source, int sourceLength, EEncrypAlg alg, byte[] key, byte[] outBuf) throws Exception;

    byte[] encryptData(byte[] source, int sourceLength, EEncrypAlg alg, byte[] key) throws Exception;

    byte[] encryptDataInternal(byte[] source, int sourceLength, EEncrypAlg alg) throws Exception;

    byte[] generateDigest(byte[] source, int sourceLength, EDigestAlg digestAlg, byte[] key) throws Exception;

    byte[] xor(byte[] b1, byte[] b2);

    int decryptData(byte[] source, int sourceLength, EEncrypAlg alg, byte[] key, byte[] outBuf) throws Exception;

    byte[] decryptData(byte[] source, int sourceLength, EEncrypAlg alg, byte[] key) throws Exception;
}
