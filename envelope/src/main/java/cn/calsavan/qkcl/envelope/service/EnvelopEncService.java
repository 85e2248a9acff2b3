/*
 * Builds and opens a file envelope: a BER-encoded QkSignedAndEnvelopedData header followed
 * directly by the ciphertext of the input file. Encryption generates a random content key, wraps
 * it once per recipient and writes the header with a same-length digest placeholder. It then
 * appends the file encrypted in 100 MiB chunks, folding per-chunk SHA-256 hashes by XOR, and
 * overwrites the header in place with the real encrypted digest. Decryption reads the outer TLV to
 * find where the ciphertext begins, unwraps the content key for the caller's key id, decrypts
 * piece by piece into the stored file name and compares digests. Helpers also edit recipient
 * lists, rewrite headers and handle in-memory byte arrays.
 */
package cn.calsavan.qkcl.envelope.service;

import cn.calsavan.qkcl.crypto.JQtCrypto;
import cn.calsavan.qkcl.crypto.JQtCryptoImpl;
import cn.calsavan.qkcl.crypto.enums.EDigestAlg;
import cn.calsavan.qkcl.crypto.enums.EEncrypAlg;
import cn.calsavan.qkcl.envelope.asn.ContentEncryptionAlgorithmIdentifier;
import cn.calsavan.qkcl.envelope.asn.ContentName;
import cn.calsavan.qkcl.envelope.asn.DigestAlgorithmIdentifier;
import cn.calsavan.qkcl.envelope.asn.DigestEncryptionAlgorithmIdentifier;
import cn.calsavan.qkcl.envelope.asn.DigestInfo;
import cn.calsavan.qkcl.envelope.asn.EncryptedContent;
import cn.calsavan.qkcl.envelope.asn.EncryptedContentInfo;
import cn.calsavan.qkcl.envelope.asn.EncryptedDigest;
import cn.calsavan.qkcl.envelope.asn.EncryptedKey;
import cn.calsavan.qkcl.envelope.asn.KeyEncryptionAlgorithmIdentifier;
import cn.calsavan.qkcl.envelope.asn.KeyId;
import cn.calsavan.qkcl.envelope.asn.QkSignedAndEnvelopedData;
import cn.calsavan.qkcl.envelope.asn.RecipientInfo;
import cn.calsavan.qkcl.envelope.asn.RecipientInfos;
import cn.calsavan.qkcl.envelope.asn.Version;
import cn.calsavan.qkcl.envelope.enums.EOpType;
import cn.calsavan.qkcl.envelope.exception.EnvelopEncErrorException;
import cn.calsavan.qkcl.envelope.future.StopableCallable;
import cn.calsavan.qkcl.envelope.pojo.ContentInfo;
import cn.calsavan.qkcl.envelope.pojo.EncryptInfo;
import cn.calsavan.qkcl.envelope.pojo.QtDigest;
import cn.calsavan.qkcl.envelope.pojo.QtKey;
import cn.calsavan.qkcl.envelope.pojo.QtKeyId;
import cn.calsavan.qkcl.envelope.pojo.QtRecipientInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.openmuc.jasn1.ber.BerByteArrayOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 加密类.
 */
public class EnvelopEncService implements EnvelopEncServiceInterface {
    /**
     * Lazily created single instance; volatile so the double-checked read in getEnvelopEncService
     * never sees a partly constructed object under the Java memory model.
     */
    private static volatile EnvelopEncService envelopEncService = null;
    /**
     * Crypto backend used for every encrypt, decrypt, digest and XOR call; set once at
     * construction and shared by all callers of the singleton.
     */
    private JQtCrypto jQtCrypto;

    /**
     * Private so instances come only from getEnvelopEncService.
     */
    private EnvelopEncService() {
        this.jQtCrypto = JQtCryptoImpl.getjQtCrypto();
    }

    /**
     * 双检查锁方式获取加密服务类实例.
     *
     * @return EnvelopEncService实例对象.
     */
    public static EnvelopEncService getEnvelopEncService() {
        // The unsynchronized check skips locking once the instance exists; the second check inside
        // the lock stops two threads that both saw null from each building one.
        if (null == envelopEncService) {
            synchronized (EnvelopEncService.class) {
                if (null == envelopEncService) {
                    envelopEncService = new EnvelopEncService();
                }
            }
        }
        return envelopEncService;
    }

    /*日志类*/
    final static Logger logger = LoggerFactory.getLogger(EnvelopEncService.class);

    /**
     * 加密文件接口.
     *
     * @param inFile            input file.
     * @param qtRecipientInfos  receivers information.
     * @param eInEncryAlg       encrypt algorithm.
     * @param outFile           output file.
     * @param stopableCallable  stopableCallable.
     * @return the status of encrypt,success is true.
     * @throws EnvelopEncErrorException EnvelopEncErrorException.
     */
    @Override
    public boolean encryptFile(String inFile, List<QtRecipientInfo> qtRecipientInfos, EEncrypAlg eInEncryAlg, String outFile, StopableCallable stopableCallable) throws EnvelopEncErrorException {
        // Rejects a missing input path or an empty recipient list before any file is touched; with
        // no recipient entry nobody could unwrap the content key.
        if (null == inFile || "".equals(inFile) || null == qtRecipientInfos || qtRecipientInfos.size() == 0) {
            logger.error("Input Argument Error");
            throw new IllegalArgumentException("Input Argument must not be null!");
        }

        if (null == outFile || "".equals(outFile)) {
            logger.error("Output Argument Error");
            throw new IllegalArgumentException("Output Argument must not be null!");
        }

        // Equal paths would destroy the input, because writeASN1ObjToPlaceHolder deletes an
        // existing output file before the input is read.
        if (inFile.equals(outFile)) {
            logger.error("InputFile must not be same with the OutputFile!");
            throw new IllegalArgumentException("InputFile must not be same with the OutputFile!");
        }

        File file = new File(inFile);

        if (!file.exists()) {
            logger.error("{} is not exist!", inFile);
            throw new EnvelopEncErrorException("InputFile not exist!");
        }

        // Kept as a File so cleanTemp can delete a partial output on any later failure.
        File out = new File(outFile);

        /*生成内容加密密钥*/
        QtKey cQtKey = new QtKey();
        // A fresh random content key for this file only; it encrypts both the body and the digest,
        // and is stored only in wrapped form inside each RecipientInfo.
        cQtKey.randomValue();

        /*初始化最外层结构*/
        QkSignedAndEnvelopedData qkSignedAndEnvelopedData = new QkSignedAndEnvelopedData();

        /*设置版本号*/
        boolean ret;
        // Version 1 is the only value decryptFile accepts.
        setVersion(qkSignedAndEnvelopedData, 1);

        /*设置Recipients*/
        ret = setRecipientInfos(qkSignedAndEnvelopedData, cQtKey, qtRecipientInfos);
        if (!ret) {
            logger.error("Set RecipientInfos Error!");
            throw new EnvelopEncErrorException("Set RecipientInfos Error!");
        }

        /*设置digest*/
        QtDigest digest = new QtDigest(new byte[32]);
        // The 32-byte placeholder has the length of a SHA-256 digest, so its encrypted form
        // (align(32,16)+16 = 48 bytes) matches the real one set later and the header encodes to
        // the same size; that lets writeASN1ObjToFileHeader overwrite it in place without touching
        // the ciphertext behind it.
        ret = setDigestInfo(qkSignedAndEnvelopedData, EDigestAlg.SHA256_ALGO, digest, eInEncryAlg, cQtKey);
        if (!ret) {
            logger.error("Set DigestAlgId Error!");
            throw new EnvelopEncErrorException("Set DigestAlgId Error!");
        }

        /*获取文件的名称*/
        int index = inFile.lastIndexOf(File.separator);
        // lastIndexOf gives -1 when no separator is present, so the increment yields 0 and the
        // whole string is used; for "/data/a.txt" the index 5 becomes 6 and the stored name is
        // "a.txt".
        index++;
        String fileName = inFile.substring(index);

        /*设置EncryptedContentInfo*/
        ret = setEncryptedContentInfo(qkSignedAndEnvelopedData, null, fileName, eInEncryAlg, cQtKey);
        // The stored name is what decryptFile later uses as the output file name inside its output
        // directory.
        if (!ret) {
            logger.error("Set EncryptedContentInfo Error!");
            throw new EnvelopEncErrorException("Set EncryptedContentInfo Error!");
        }

        /*写到文件占位符中*/
        boolean result = writeASN1ObjToPlaceHolder(outFile, qkSignedAndEnvelopedData);
        // writeASN1ObjToPlaceHolder creates outFile afresh holding only the header;
        // readAndEncryptFile opens it in append mode, so this step must come before encryption.
        if (!result) {
            logger.error("Wrtie ASN1 to FilePlaceHolder Error");
            cleanTemp(out);
            throw new EnvelopEncErrorException("Wrtie ASN1 to FilePlaceHolder Error");
        }

        logger.info("Start to encrypt {},file size is {}", inFile, file.length());
        // With a null callable readAndEncryptFile skips the pause check and progress reporting.
        if (null == stopableCallable) {
            logger.info("The task not support stopable");
            digest = readAndEncryptFile(inFile, outFile, cQtKey, eInEncryAlg, null);
        } else {
            logger.info("The task is support stopable");
            digest = readAndEncryptFile(inFile, outFile, cQtKey, eInEncryAlg, stopableCallable);
        }
        // A null digest covers read errors, crypto failures, interruption and a pause ended by
        // InterruptedException; in each case the partial output is removed.
        if (null == digest) {
            logger.error("ReadAndEncryptFile Error");

            cleanTemp(out);
            throw new EnvelopEncErrorException("ReadAndEncryptFile Error,or maybe the task is interrupted!");
        }
        /*用实际的摘要重新设置digest*/
        ret = setDigestInfo(qkSignedAndEnvelopedData, EDigestAlg.SHA256_ALGO, digest, eInEncryAlg, cQtKey);
        // Replaces the placeholder DigestInfo with one holding the encrypted XOR-folded chunk
        // digest; key and algorithm are unchanged, so the encrypted length stays 48 bytes.
        if (!ret) {
            logger.error("Set DigestAlgId Error!");
            throw new EnvelopEncErrorException("Set DigestAlgId Error!");
        }

        /*重新写头部信息*/
        result = writeASN1ObjToFileHeader(outFile, qkSignedAndEnvelopedData);
        // Overwrites the header bytes from offset 0 without truncating, so the ciphertext appended
        // after the placeholder is kept.
        if (!result) {
            logger.error("Wrtie ASN1 to FileHeader Error");
            cleanTemp(out);
            throw new EnvelopEncErrorException("Wrtie ASN1 to FileHeader Error");
        }

        logger.info("**********Encrypte finished,OutFile is {}**********", outFile);

        return true;
    }

    /**
     * 清除未成功生成的数据文件.
     *
     * @param file out file.
     */
    private void cleanTemp(File file) {
        // Does nothing when the file was never created, e.g. when a failure happens before the
        // placeholder is written.
        if (file.exists()) {
            logger.info("Delete the OutFile:{}", file.getName());
            file.delete();
        }
    }

    /**
     * 解密数据文件，将解密出来的文件存储到指定目录.
     *
     * @param inFile            input file.
     * @param keyId             encrypted key id.
     * @param key               encrypted key.
     * @param outPath           output path.
     * @param stopableCallable  stopableCallable.
     * @return the file name,with no path information.
     * @throws EnvelopEncErrorException EnvelopEncErrorException.
     */
    @Override
    public String decryptFile(String inFile, QtKeyId keyId, QtKey key, String outPath, StopableCallable stopableCallable) throws EnvelopEncErrorException {

        // Only the input path is checked here; outPath is used as given to build the output name.
        if (null == inFile || "".equals(inFile)) {
            logger.error("Infile Argument Error");
            throw new EnvelopEncErrorException("Infile Argument Error");
        }

        logger.info("InputFile is:{},OutPath is:{}", inFile, outPath);

        /*读取数据*/
        byte[] info = readInfoFromFile(inFile);
        // info holds just the outer TLV (tag, length bytes and value), so info.length is also the
        // byte offset where the ciphertext starts and is passed to readAndDecryptFile below.
        if (null == info) {
            logger.error("ReadInfoFromFile Error!");
            throw new EnvelopEncErrorException("ReadInfoFromFile Error!");
        }

        logger.info("Read ASN1 info size:{}", info.length);

        /*将byte数组反序列化*/
        QkSignedAndEnvelopedData qkSignedAndEnvelopedData = decodeASN1Object(info);
        if (null == qkSignedAndEnvelopedData) {
            logger.error("Decode Failed!");
            throw new EnvelopEncErrorException("Decode ans1Obj Error");
        }

        /*检测密文版本号*/
        if (1 != qkSignedAndEnvelopedData.getVersion().value.intValue()) {
            // Only version 1, the value encryptFile writes, is accepted.
            logger.error("Version check error!");
            throw new EnvelopEncErrorException("Check Version Error");
        }

        /*从recipientInfos获取内容密钥*/
        QtKey contentKey = getContentKey(qkSignedAndEnvelopedData, keyId, key);
        // getContentKey tries each RecipientInfo whose key id matches and returns the first key
        // that unwraps; null means no entry matched or none decrypted with the given key.
        if (null == contentKey) {
            logger.error("get ContentKey Error!");
            throw new EnvelopEncErrorException("Get ContentKey Error!");
        }

        /*从encryptedContentInfo中获取文件的AlgoId,文件名*/
        ContentInfo contentInfo = getContent(qkSignedAndEnvelopedData, contentKey);
        // getContent also maps the content algorithm OID back to an EEncrypAlg and fails when the
        // OID is unknown.
        if (null == contentInfo) {
            throw new EnvelopEncErrorException("DecryptError!Get ContentInfo Error!");
        }

        // The output name comes from the header, so it is joined to outPath and checked below
        // before anything is written.
        String outFile = outPath + File.separator + contentInfo.getName();

        File file = new File(outFile);

        // Both paths are made absolute and normalized, so a stored name such as "../x" resolves
        // outside outPath and is refused; the trailing separator keeps outPath itself as the
        // prefix.
        if (!file.toPath().toAbsolutePath().normalize().startsWith(new File(outPath + File.separator).toPath().toAbsolutePath().normalize())) {
            logger.error("OutFile:{} is out of the OutPath", outFile);
            throw new EnvelopEncErrorException("ContentName Error!");
        }

        logger.info("OutFile is:{}", outFile);

        // The digest algorithm is fixed to SHA-256 here, matching encryptFile; the body algorithm
        // comes from the header's content OID.
        QtDigest digest = readAndDecryptFile(inFile, info.length, EDigestAlg.SHA256_ALGO, contentInfo.geteEncrypAlg(), contentKey, outFile, stopableCallable);
        // readAndDecryptFile may already have created and partly written the output, so it is
        // deleted on failure.
        if (null == digest) {
            //如果解密失败,但是有残留的文件,需要清理掉残留文件
            cleanTemp(file);
            throw new EnvelopEncErrorException("Decrypt Error!");
        }

        /*校验消息*/
        boolean checkDigest = checkDigest(qkSignedAndEnvelopedData, contentKey, digest);
        // A mismatch means the decrypted body differs from what was hashed at encryption; the
        // written output is removed so no unverified file remains.
        if (!checkDigest) {
            logger.error("check the digest failed");
            cleanTemp(file);
            throw new EnvelopEncErrorException("check the digest failed");
        }

        logger.info("Derypte finished!,return file name:{}", contentInfo.getName());

        // Only the bare name is returned; the file itself lies in outPath.
        return contentInfo.getName();
    }

    /**
     * 加密文件.
     *
     * @param sInFile           input file.
     * @param sOutFile          output file.
     * @param encKey            encryption key.
     * @param encrypAlg         encryption algorithm.
     * @param stopableCallable  stopableCallable.
     * @return digest data.
     */
    @Override
    public QtDigest readAndEncryptFile(String sInFile, String sOutFile, QtKey encKey, EEncrypAlg encrypAlg, StopableCallable stopableCallable) {
        int index, readLength, encLen;

        // Plaintext chunk size of 100 MiB (104857600 bytes); each chunk is encrypted and hashed
        // separately, so memory stays near two buffers of this size.
        int CONST_MAX_FILESIZE = 100 * 1024 * 1024;//100M

        File inFile = new File(sInFile);

        if (!inFile.exists() || !inFile.isFile()) {
            logger.error("File:{} is not a File or not Exist!", sInFile);
            return null;
        }

        long fileSize = inFile.length();

        // Number of chunks, rounded up: a 250 MiB file gives 2 full chunks plus a 50 MiB
        // remainder, so loopTimes is 3; an empty file gives 0 and no chunk is read.
        int loopTimes = (int) (fileSize / CONST_MAX_FILESIZE);

        int lastSize = (int) (fileSize % CONST_MAX_FILESIZE);

        if (lastSize > 0) {
            loopTimes++;
        }

        File outFile = new File(sOutFile);

        // The output must already exist, holding the header placeholder written by
        // writeASN1ObjToPlaceHolder.
        if (!outFile.exists()) {
            logger.error("OutFile:{} not Exist!", sOutFile);
            return null;
        }

        FileInputStream fileInputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            fileInputStream = new FileInputStream(inFile);
            // Append mode keeps the header already in the file and writes the ciphertext after it.
            fileOutputStream = new FileOutputStream(outFile, true);

            byte[] readBuffer;

            // A file smaller than one chunk gets a buffer of its exact size; otherwise every read,
            // including a shorter last one, uses the full 100 MiB buffer.
            if (loopTimes == 1 && lastSize > 0) {
                readBuffer = new byte[lastSize];
            } else {
                readBuffer = new byte[CONST_MAX_FILESIZE];
            }
            byte[] digest = null;
            byte[] resultBuffer;

            // Ciphertext size for a full buffer under block padding: round up to 16, then add a
            // whole block when the length is already a multiple of 16. For 100 MiB this gives
            // 104857616; for a 20-byte file align gives 32.
            encLen = align(readBuffer.length, 16);

            if ((readBuffer.length % 16) == 0) {
                encLen = encLen + 16;
            }
            resultBuffer = new byte[encLen];


            logger.info("ReadBuffer Size:{},ResultBuffer Size:{}", readBuffer.length, encLen);

            // Each pass reads one chunk, encrypts it, folds its hash into digest and appends the
            // ciphertext; decryption reads the pieces back in this same sequence.
            for (index = 0; index < loopTimes; index++) {
                // Interruption is checked only between chunks, so a chunk in progress finishes
                // before the method returns null.
                if (Thread.currentThread().isInterrupted()){
                    logger.info("The thread has been Interrupted!");
                    return null;
                }

                // Pausing blocks on the callable's monitor until another thread calls notify on
                // it; an interrupt during the wait lands in the InterruptedException handler
                // below.
                if (null != stopableCallable && stopableCallable.isStop()){
                    logger.info("The task is to stop!");
                    synchronized (stopableCallable){
                        stopableCallable.wait();
                    }
                }

                readLength = fileInputStream.read(readBuffer);

                // Every chunk but the last must fill the buffer; a short read earlier would shift
                // the chunk boundaries that decryption relies on.
                if (readLength != CONST_MAX_FILESIZE && index != (loopTimes - 1)) {
                    logger.error("Read File error,please check the file!");
                    return null;
                }

                logger.info("Read {} bytes from file", readLength);
                logger.info("Start encrypt {} of {}", (index + 1), loopTimes);
                // Only readLength bytes of readBuffer are encrypted, and the returned length is
                // what gets written; in a short last chunk the buffer tail past readLength is not
                // used.
                int resultLength = jQtCrypto.encryptData(readBuffer, readLength, encrypAlg, encKey.getBuffer(), resultBuffer);

                logger.debug("ResultLength is {}", resultLength);
                logger.info("Encrypt {} of {} finished", (index + 1), loopTimes);

                // Hashes the plaintext chunk, not the ciphertext, and XORs it into the running
                // value.
                digest = getDigestFromMultiBuff(readBuffer, readLength, digest);

                if (null == digest) {
                    logger.error("GenerateDigest Error");
                    return null;
                }

                fileOutputStream.write(resultBuffer, 0, resultLength);

                /*返回处理百分比*/
                float percent = (float) (index + 1) / loopTimes;

                // Rounds the fraction to four decimals: with 3 chunks, after the first one 0.33333
                // becomes 3333/10000 = 0.3333.
                percent = (float) (Math.round(percent * 10000)) / 10000;

                if (null != stopableCallable) {
                    stopableCallable.setProcessPercent(percent);
                }

                logger.info("Write {} Bytes to {}", resultLength, sOutFile);
            }

            logger.info("Encrypted success!");

            logger.info("{} FileSize is {}", sOutFile, outFile.length());

            // digest is the XOR of all chunk hashes; for a one-chunk file it is just the SHA-256
            // of the file.
            return new QtDigest(digest);
        } catch (IOException e) {
            // Every failure path falls through to return null after both streams are closed in
            // finally.
            logger.error("Read Error:{}", e);
        } catch (InterruptedException e) {
            logger.info("The thread has been Interrupted!");
        } catch (Exception e) {
            logger.error("Caught Error:{}", e);
        } finally {
            if (null != fileInputStream) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    logger.error("Close the FileInputStream Error!:{}", e);
                }
            }

            if (null != fileOutputStream) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    logger.error("Close the FileOtuputStream Error!:{}", e);
                }
            }
        }
        return null;
    }

    /**
     * Hashes the first sourceLength bytes with SHA-256 and combines the hash with the running
     * value by XOR; a null digest marks the first chunk, so its hash is returned as is. For chunks
     * A, B, C the result is H(A) xor H(B) xor H(C).
     */
    private byte[] getDigestFromMultiBuff(byte[] source, int sourceLength, byte[] digest) {

        byte[] digestNew = null;
        try {
            digestNew = jQtCrypto.generateDigest(source, sourceLength, EDigestAlg.SHA256_ALGO, null);
        } catch (Exception e) {
            logger.error("GenerateDigest Error:{}", e);
            return null;
        }

        if (null == digest) {
            return digestNew;
        }

        byte[] xorValue = jQtCrypto.xor(digest, digestNew);
        // The XOR result must keep the digest's length; anything else counts as failure.
        if (null != xorValue && xorValue.length == digest.length) {
            return xorValue;
        }

        logger.error("XOR Error!");

        return null;
    }

    /**
     * 对2的乘方数进行对齐.
     *
     * @param val   input value.
     * @param align align number.
     * @return result after align.
     */
    private int align(int val, int align) {
        // Rounds val up to a multiple of align, which must be a power of two for the mask to work:
        // align(20,16) = 35 & ~15 = 32, and align(32,16) = 47 & ~15 = 32.
        return (((val) + ((align) - 1)) & (~((align) - 1)));
    }

    /**
     * 将QkSignedAndEnvelopedData对象反序列写入文件中.
     *
     * @param inFile                   input file.
     * @param offset                   offset.
     * @param qkSignedAndEnvelopedData QkSignedAndEnvelopedData.
     * @return the absolute path of the file.
     */
    @Override
    public String modifyFile(String inFile, int offset, QkSignedAndEnvelopedData qkSignedAndEnvelopedData) {
        // Rebuilds the file around a new header whose length may differ from the old one: the
        // header goes into a temporary file, the old body from offset onward is appended, and the
        // temporary file then takes the original's place.
        File file = new File(inFile);

        if (!file.exists() || !file.isFile()) {
            logger.error("{} is not exist or is not a file", inFile);
            return null;
        }

        logger.info("Start rewrite the file:{}", inFile);

        // The temporary file sits next to the input under the same name plus "_tmp", so the final
        // renameTo is a move within one directory.
        String tempFilePath = inFile + "_tmp";

        File tempFile = new File(tempFilePath);
        if (tempFile.exists()) {
            logger.info("TempFile:{} is exist,remove it!");
            tempFile.delete();
        }

        /*将修改后的asn1obj写到临时文件*/
        boolean writeResult = writeASN1ObjToPlaceHolder(tempFilePath, qkSignedAndEnvelopedData);
        // writeASN1ObjToPlaceHolder also deletes any leftover temporary file before writing.
        if (!writeResult) {
            logger.error("WriteAsnObjInfo Error!");
            return null;
        }

        // 10 MiB copy buffer; the body is streamed in pieces of at most this size rather than
        // loaded whole.
        byte[] readBuffer = new byte[10 * 1024 * 1024];
        int readNumber;
        FileInputStream fileInputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            fileInputStream = new FileInputStream(file);
            fileOutputStream = new FileOutputStream(tempFile, true);

            // offset must be the length of the old header, e.g. the length of the array from
            // readInfoFromFile, so copying starts exactly at the ciphertext.
            fileInputStream.skip(offset);

            readNumber = fileInputStream.read(readBuffer);
            // read returns -1 at end of stream, which ends the loop.
            while (readNumber > 0) {
                fileOutputStream.write(readBuffer, 0, readNumber);
                readNumber = fileInputStream.read(readBuffer);
            }

            logger.info("TempFile write success!");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (null != fileInputStream) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    logger.error("Close the FileInputStream Error!:{}", e);
                }
            }

            if (null != fileOutputStream) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    logger.error("Close the FileOtuputStream Error!:{}", e);
                }
            }
        }
        // The original is deleted before the rename; if renameTo then fails, null is returned and
        // the data exists only in the temporary file.
        file.delete();
        if (!tempFile.renameTo(file)) {
            logger.error("Rename the {} to {} Error!", tempFile.getName(), file.getName());
            return null;
        }

        logger.info("Rename the {} to {}", tempFile.getName(), file.getName());
        return file.getAbsolutePath();
    }

    /**
     * 将byte数组重写.
     *
     * @param inArray                  input data.
     * @param offset                   offset.
     * @param qkSignedAndEnvelopedData QkSignedAndEnvelopedData.
     * @return the new byte array.
     */
    @Override
    public byte[] modifyArray(byte[] inArray, int offset, QkSignedAndEnvelopedData qkSignedAndEnvelopedData) {

        /*直接将内容写到原始数据的头部*/
        byte[] head = writeASN1ObjToByteArray(qkSignedAndEnvelopedData);

        // head is a fresh encoding of the whole header object; it is null if encoding fails.
        if (null == head) {
            logger.error("WriteASN1Obj error!");
            return null;
        }

        // The bytes from offset to the end are the body; offset must lie within 0..inArray.length,
        // so for a 500-byte array with a 120-byte header bodyLength is 380.
        int bodyLength = inArray.length - offset;
        logger.info("BodyLength:{}", bodyLength);
        byte[] result = new byte[head.length + bodyLength];

        // The result is the new header followed by the old body, so the header length may change
        // without any in-place constraint.
        System.arraycopy(head, 0, result, 0, head.length);

        System.arraycopy(inArray, offset, result, head.length, bodyLength);

        return result;
    }

    /**
     * 设置版本号.
     *
     * @param qkSignedAndEnvelopedData QkSignedAndEnvelopedData.
     * @param version                  version number.
     */
    @Override
    public void setVersion(QkSignedAndEnvelopedData qkSignedAndEnvelopedData, int version) {
        // Sets the version of the outer structure; decryptFile rejects any value but 1.
        qkSignedAndEnvelopedData.setVersion(new Version(version));
    }

    /**
     * 设置Recipient信息.
     *
     * @param qkSignedAndEnvelopedData QkSignedAndEnvelopedData.
     * @param key                      encrypt key.
     * @param qtRecipientInfos         QtRecipientInfo.
     * @return the status of set, success is true.
     */
    @Override
    public boolean setRecipientInfos(QkSignedAndEnvelopedData qkSignedAndEnvelopedData, QtKey key, List<QtRecipientInfo> qtRecipientInfos) {

        // Entries are collected in a new RecipientInfos and attached only after every recipient
        // succeeds, so a failure returns false and leaves the structure as it was.
        RecipientInfos recipientInfos = new RecipientInfos();

        // Each recipient gets its own copy of the content key, wrapped with that recipient's key
        // and algorithm; the key id lets getContentKey find the entry.
        for (QtRecipientInfo qtRecipientInfo : qtRecipientInfos) {
            RecipientInfo recipientInfo = new RecipientInfo();

            /*设置版本号,默认为1*/
            recipientInfo.setVersion(new Version(1));

            /*设置keyId*/
            recipientInfo.setKeyId(new KeyId(qtRecipientInfo.getKeyId().getBuffer()));

            /*设置加密OID*/
            int[] oid = getOIDFromEncAlg(qtRecipientInfo.geteEncrypAlg());
            if (null == oid) {
                return false;
            }

            recipientInfo.setKeyEncryptionAlgorithm(new KeyEncryptionAlgorithmIdentifier(oid));

            /*计算结果的长度,分组加密,需要计算长度对齐问题*/
            int dstLen = align(key.getDataLength(), 16);

            /*当数据的长度正好是若干个16字节时,由实际填充长度时会额外增加一组BLOCK,用于填充整组数据*/
            if ((key.getDataLength() % 16) == 0) {
                // Expected wrapped length: a 32-byte content key is already block-aligned, so 32 +
                // 16 = 48; a 20-byte key would give 32.
                dstLen = dstLen + 16;
            }

            logger.debug("ReciKeyId:{}", qtRecipientInfo.getKeyId());

            byte[] resultBuffer = new byte[dstLen];

            try {
                int resultLength = jQtCrypto.encryptData(key.getBuffer(), key.getBuffer().length, qtRecipientInfo.geteEncrypAlg(), qtRecipientInfo.getKey().getBuffer(), resultBuffer);
                // Any length other than the expected one is treated as a failed wrap.
                if (resultLength != dstLen) {
                    logger.error("Encrypt the ContentKey Error!");
                    return false;
                }
                recipientInfo.setEncryptedKey(new EncryptedKey(resultBuffer));
                recipientInfos.getRecipientInfo().add(recipientInfo);
            } catch (Exception e) {
                logger.error("Encrypt Error!,Exception:{}", e);
                return false;
            }
        }
        qkSignedAndEnvelopedData.setRecipientInfos(recipientInfos);
        return true;
    }

    /**
     * 修改Recipient信息.
     *
     * @param opType                   operation type.
     * @param qkSignedAndEnvelopedData QkSignedAndEnvelopedData.
     * @param key                      encrypt key.
     * @param qtRecipientInfos         QtRecipientInfo.
     * @return the status of modify, success is true.
     */
    @Override
    public boolean modifyRecipientInfos(EOpType opType, QkSignedAndEnvelopedData qkSignedAndEnvelopedData, QtKey key, List<QtRecipientInfo> qtRecipientInfos) {

        // Works on the header's current recipient list: OP_ADD appends to it directly, while
        // OP_REMOVE and OP_REPLACE build a new list and attach it. Any other opType, including
        // null, returns false.
        RecipientInfos recipientInfos = qkSignedAndEnvelopedData.getRecipientInfos();

        /*OP_ADD操作*/
        if (EOpType.OP_ADD == opType) {
            /*如果向原有列表中新增Recipient*/
            /*先判断是否有重复的keyId*/
            for (QtRecipientInfo qtRecipientInfo : qtRecipientInfos) {
                // Starts as addable and is cleared when the key id already appears among the
                // existing recipients; such an entry is skipped with a warning rather than treated
                // as an error.
                boolean flag = true;
                for (RecipientInfo recipient : recipientInfos.getRecipientInfo()) {
                    if (Arrays.equals(qtRecipientInfo.getKeyId().getBuffer(), recipient.getKeyId().value)) {
                        logger.warn("KeyId:{} already exist!", Arrays.toString(qtRecipientInfo.getKeyId().getBuffer()));
                        flag = false;
                        break;
                    }
                }

                // The wrapping steps match setRecipientInfos; a failure returns false, but entries
                // already added earlier in this loop stay in the list.
                if (flag) {
                    RecipientInfo recipientInfo = new RecipientInfo();

                    //设置版本号,默认为1
                    recipientInfo.setVersion(new Version(1));

                    //设置keyId
                    recipientInfo.setKeyId(new KeyId(qtRecipientInfo.getKeyId().getBuffer()));

                    //设置加密OID
                    int[] oid = getOIDFromEncAlg(qtRecipientInfo.geteEncrypAlg());
                    if (null == oid) {
                        return false;
                    }

                    recipientInfo.setKeyEncryptionAlgorithm(new KeyEncryptionAlgorithmIdentifier(oid));

                    //计算结果的长度,分组加密,需要计算长度对齐问题
                    int dstLen = align(key.getDataLength(), 16);

                    //当数据的长度正好是若干个16字节时,由实际填充长度时会额外增加一组BLOCK,用于填充整组数据
                    if ((key.getDataLength() % 16) == 0) {
                        dstLen = dstLen + 16;
                    }

                    byte[] resultBuffer = new byte[dstLen];

                    try {
                        int resultLength = jQtCrypto.encryptData(key.getBuffer(), key.getBuffer().length, qtRecipientInfo.geteEncrypAlg(), qtRecipientInfo.getKey().getBuffer(), resultBuffer);
                        if (resultLength != dstLen) {
                            logger.error("Encrypt the ContentKey Error!");
                            return false;
                        }
                        recipientInfo.setEncryptedKey(new EncryptedKey(resultBuffer));
                        recipientInfos.getRecipientInfo().add(recipientInfo);
                    } catch (Exception e) {
                        logger.error("Encrypt Error!,Exception:{}", e);
                        return false;
                    }
                }
            }
            return true;
        } else if (EOpType.OP_REMOVE == opType) {
            /*如果从原有连边中删除Recipient*/
            RecipientInfos recipientInfosNew = new RecipientInfos();
            // An empty or null removal list leaves the recipients untouched and counts as success.
            if (null == qtRecipientInfos || qtRecipientInfos.size() == 0) {
                /*如果入参为null,不影响原有结果*/
                logger.info("The RecipientInfos need to be removed was null");
                return true;
            }
            // Keeps each existing entry whose key id matches none of the ids to remove; for
            // existing ids A, B, C and a removal of B, the new list is A, C.
            for (RecipientInfo recipientInfo : recipientInfos.getRecipientInfo()) {
                byte[] keyId = recipientInfo.getKeyId().value;
                /*默认为true*/
                boolean flag = true;
                for (QtRecipientInfo qtRecipientInfo : qtRecipientInfos) {
                    byte[] tempKeyId = qtRecipientInfo.getKeyId().getBuffer();
                    logger.info("Try to remove the KeyId:{}", Arrays.toString(tempKeyId));
                    if (Arrays.equals(keyId, tempKeyId)) {
                        logger.info("KeyId equals,remove the recipientInfo");
                        /*keyId相同,则不加入到新数组,即被删除*/
                        flag = false;
                        break;
                    }
                }
                if (flag) {
                    recipientInfosNew.getRecipientInfo().add(recipientInfo);
                    logger.debug("SetNew RecipientInfo KeyId:{}", Arrays.toString(recipientInfo.getKeyId().value));
                }
            }

            logger.info("The new recipientInfos size is {}", recipientInfosNew.getRecipientInfo().size());
            // Removing every recipient would leave no way to unwrap the content key, so the change
            // is refused and the original list is kept.
            if (recipientInfosNew.getRecipientInfo().size() == 0) {
                logger.error("The new recipientInfos is null,is not vaild");
                return false;
            }
            qkSignedAndEnvelopedData.setRecipientInfos(recipientInfosNew);
            /*删除完成后,将新的返回,重新赋值*/
            return true;
        } else if (EOpType.OP_REPLACE == opType) {

            // Discards all existing entries and wraps key for each given recipient; key must be
            // the content key that encrypted the body, or the new recipients cannot decrypt it.
            recipientInfos = new RecipientInfos();

            /*需要替换*/
            for (QtRecipientInfo qtRecipientInfo : qtRecipientInfos) {
                RecipientInfo recipientInfo = new RecipientInfo();

                //设置版本号,默认为1
                recipientInfo.setVersion(new Version(1));
                //设置keyId
                recipientInfo.setKeyId(new KeyId(qtRecipientInfo.getKeyId().getBuffer()));

                int[] oid = getOIDFromEncAlg(qtRecipientInfo.geteEncrypAlg());
                if (null == oid) {
                    return false;
                }

                recipientInfo.setKeyEncryptionAlgorithm(new KeyEncryptionAlgorithmIdentifier(oid));

                /*计算结果的长度,分组加密,需要计算长度对齐问题*/
                int dstLen = align(key.getDataLength(), 16);

                /*当数据的长度正好是若干个16字节时,由实际填充长度时会额外增加一组BLOCK,用于填充整组数据*/
                if ((key.getDataLength() % 16) == 0) {
                    dstLen = dstLen + 16;
                }

                byte[] resultBuffer = new byte[dstLen];

                try {
                    int resultLength = jQtCrypto.encryptData(key.getBuffer(), key.getBuffer().length, qtRecipientInfo.geteEncrypAlg(), qtRecipientInfo.getKey().getBuffer(), resultBuffer);
                    if (resultLength != dstLen) {
                        logger.error("Encrypt the ContentKey Error!");
                        return false;
                    }
                    recipientInfo.setEncryptedKey(new EncryptedKey(resultBuffer));
                    recipientInfos.getRecipientInfo().add(recipientInfo);
                } catch (Exception e) {
                    logger.error("Encrypt Error!,Exception:{}", e);
                    return false;
                }
            }
            // Attached only after every new entry succeeds, so an early failure keeps the old
            // list.
            qkSignedAndEnvelopedData.setRecipientInfos(recipientInfos);
            return true;
        }
        return false;
    }

    /**
     * 通过加密算法获取OID.
     *
     * @param eEncrypAlg The enum number of algorithm.
     * @return the OID array.
     */
    private int[] getOIDFromEncAlg(EEncrypAlg eEncrypAlg) {

        // Null and unsupported algorithms return null, which callers turn into a false or null
        // result.
        if (null == eEncrypAlg) {
            logger.error("EncAlg is null!");
            return null;
        }

        // Padding is not recorded: the NOPADDING and PKCS5PADDING variants of one key size and
        // mode share an OID, so getEncAlgByOId can map back to only one of them.
        switch (eEncrypAlg) {
            case AES128_CBC_NOPADDING:
                return AES_128_CBC_OID;
            case AES128_CBC_PKCS5PADDING:
                return AES_128_CBC_OID;
            case AES128_ECB_NOPADDING:
                return AES_128_ECB_OID;
            case AES128_ECB_PKCS5PADDING:
                return AES_128_ECB_OID;
            case AES256_CBC_NOPADDING:
                return AES_256_CBC_OID;
            case AES256_CBC_PKCS5PADDING:
                return AES_256_CBC_OID;
            case AES256_ECB_NOPADDING:
                return AES_256_ECB_OID;
            case AES256_ECB_PKCS5PADDING:
                return AES_256_ECB_OID;
            default:
                logger.error("Alg:{} not support", eEncrypAlg);
                return null;
        }
    }

    /**
     * 设置文件Digest信息.
     *
     * @param qkSignedAndEnvelopedData QkSignedAndEnvelopedData.
     * @param eDigestAlg               digest algorithm.
     * @param digest                   digest data.
     * @param eEncrypAlg               encrypt algorithm.
     * @param key                      encrypt key.
     * @return the status of set, success is true.
     */
    @Override
    public boolean setDigestInfo(QkSignedAndEnvelopedData qkSignedAndEnvelopedData, EDigestAlg eDigestAlg, QtDigest digest, EEncrypAlg eEncrypAlg, QtKey key) {

        // Both OIDs are resolved first, so an unsupported algorithm fails before any encryption.
        int[] algOid = getOIDFromEncAlg(eEncrypAlg);
        if (null == algOid) {
            logger.error("EncAlg Error!");
            return false;
        }

        int[] digestId = getOIDFromDigestAlg(eDigestAlg);
        if (null == digestId) {
            logger.error("DigestAlg Error!");
            return false;
        }
        //用内容密钥加密文件摘要
        int dstLen = align(digest.getDataLength(), 16) + 16;
        // Unlike the key-wrap length, a block is always added here: for a 32-byte SHA-256 digest
        // this gives 32 + 16 = 48, which equals the padded result.
        byte[] resultBuffer = new byte[dstLen];

        try {
            /**
             * encryptedDigest在计算时需要根据加密信息,来计算长度,由于只可能是以分组加密的方式处理,
             * 所以枚举只可能有8种类型,只需要在加密后重新设置其长度,就不会影响到预留的长度
             */
            int resultLength = jQtCrypto.encryptData(digest.getBuffer(), digest.getDataLength(), eEncrypAlg, key.getBuffer(), resultBuffer);
            // The digest is encrypted with the content key, so only a holder of an unwrapped
            // content key can check it.
            if (resultLength != dstLen) {
                logger.error("Encrypt the Digst Error!");
                return false;
            }
        } catch (Exception e) {
            logger.error("Encrypt Error:{}", e);
            return false;
        }

        // A new DigestInfo replaces any earlier one, which is how encryptFile swaps the
        // placeholder for the real digest.
        DigestInfo digestInfo = new DigestInfo();
        digestInfo.setVersion(new Version(1));
        digestInfo.setDigestAlgorithm(new DigestAlgorithmIdentifier(digestId));

        digestInfo.setEncryptedDigest(new EncryptedDigest(resultBuffer));
        digestInfo.setDigestEncryptionAlgorithm(new DigestEncryptionAlgorithmIdentifier(algOid));

        qkSignedAndEnvelopedData.setDigestInfo(digestInfo);
        return true;
    }

    /**
     * Only SHA256_ALGO is mapped; any other value, or null, yields null.
     */
    private int[] getOIDFromDigestAlg(EDigestAlg eDigestAlg) {
        if (null == eDigestAlg) {
            logger.error("EDigest is null!");
            return null;
        }

        switch (eDigestAlg) {
            case SHA256_ALGO:
                return SHA256_OID;
            default:
                logger.error("DigestAlg:{} not support!", eDigestAlg);
                return null;
        }
    }

    /**
     * 设置加密文本数据.
     *
     * @param qkSignedAndEnvelopedData QkSignedAndEnvelopedData.
     * @param inString                 input string.
     * @param inStringName             content name.
     * @param eEncrypAlg               encrypt algorithm.
     * @param key                      encrypt key.
     * @return the status of set, success is true.
     */
    @Override
    public boolean setEncryptedContentInfo(QkSignedAndEnvelopedData qkSignedAndEnvelopedData, String inString, String inStringName, EEncrypAlg eEncrypAlg, QtKey key) {
        // Records the body algorithm OID and the content name; in files the ciphertext is not kept
        // here but follows the header.
        int[] algOid = getOIDFromEncAlg(eEncrypAlg);
        if (null == algOid) {
            logger.error("EncAlg Error!");
            return false;
        }

        EncryptedContentInfo encryptedContentInfo = new EncryptedContentInfo();

        encryptedContentInfo.setContentEncryptionAlgorithm(new ContentEncryptionAlgorithmIdentifier(algOid));

        if (null != inString && !"".equals(inString)) {
        }

        byte[] bytes;
        try {
            // The name is stored as UTF-8 bytes, and getContent decodes it with the same charset.
            bytes = inStringName.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            logger.error("GetBytes from String error!{}", e);
            return false;
        }

        encryptedContentInfo.setContentName(new ContentName(bytes));

        qkSignedAndEnvelopedData.setEncryptedContentInfo(encryptedContentInfo);
        return true;
    }

    /**
     * 将QkSignedAndEnvelopedData对象反序列写入文件中.
     *
     * @param filePath         file path.
     * @param qkSignedAndEnvelopedData QkSignedAndEnvelopedData.
     * @return the status of write to file, success is true.
     */
    @Override
    public boolean writeASN1ObjToPlaceHolder(String filePath, QkSignedAndEnvelopedData qkSignedAndEnvelopedData) {
        File file = new File(filePath);

        // Any existing file is removed first, so the result holds only the header and later
        // appends start right after it.
        if (file.exists()) {
            logger.warn("OutFile:{} Exist!.Remove the File", filePath);
            file.delete();
            logger.info("File:{} has been removed", filePath);
        }

        FileOutputStream fileOutputStream = null;
        BerByteArrayOutputStream berOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file);

            // The encoding buffer starts at 1000 bytes; with the second argument true it grows
            // when the header is larger.
            berOutputStream = new BerByteArrayOutputStream(1000, true);

            // getArray below returns just the encoded bytes, whose length is the header size later
            // used as the ciphertext offset.
            qkSignedAndEnvelopedData.encode(berOutputStream);

            byte[] asn1 = berOutputStream.getArray();

            fileOutputStream.write(asn1);

            logger.debug("ASN1Obj size is {}", asn1.length);
            logger.debug("Write {} bytes to file {}", asn1.length, filePath);
            return true;

        } catch (FileNotFoundException e) {
            logger.error("File:{} not found", filePath);
        } catch (IOException e) {
            logger.error("Write ASN1Obj Error:{}", e);
        } finally {
            if (null != fileOutputStream) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    logger.error("Close Failed:{}", e);
                }
            }
            if (null != berOutputStream) {
                try {
                    berOutputStream.close();
                } catch (IOException e) {
                    logger.error("Close Failed:{}", e);
                }
            }
        }
        return false;
    }

    /**
     * 将QkSignedAndEnvelopedData对象反序列写入文件中.
     *
     * @param filePath         file path.
     * @param qkSignedAndEnvelopedData QkSignedAndEnvelopedData.
     * @return the status of write to file, success is true.
     */
    @Override
    public boolean writeASN1ObjToFileHeader(String filePath, QkSignedAndEnvelopedData qkSignedAndEnvelopedData) {
        // Overwrites the header of an existing envelope in place; the new encoding must be exactly
        // as long as the old one, since a longer one runs into the ciphertext and a shorter one
        // leaves old header bytes in front of it.
        File file = new File(filePath);

        if (!file.exists()) {
            logger.error("OutFile:{} not exist!", filePath);
            return false;
        }

        RandomAccessFile randomAccessFile = null;
        BerByteArrayOutputStream berOutputStream = null;
        try {
            // "rw" mode opens without truncating, unlike FileOutputStream, so the bytes after the
            // header stay.
            randomAccessFile = new RandomAccessFile(file, "rw");

            //seek至0处,  把头部重新写过
            randomAccessFile.seek(0);

            berOutputStream = new BerByteArrayOutputStream(1000, true);

            qkSignedAndEnvelopedData.encode(berOutputStream);

            byte[] asn1 = berOutputStream.getArray();
            randomAccessFile.write(asn1);

            logger.debug("ASN1Obj size is {}", asn1.length);
            logger.debug("ReWrite {} bytes to file {}", asn1.length, filePath);
            return true;

        } catch (FileNotFoundException e) {
            logger.error("File:{} not found", filePath);
        } catch (IOException e) {
            logger.error("Write ASN1Obj Error:{}", e);
        } finally {

            if (null != randomAccessFile) {
                try {
                    randomAccessFile.close();
                } catch (IOException e) {
                    logger.error("Close Failed:{}", e);
                }
            }

            if (null != berOutputStream) {
                try {
                    berOutputStream.close();
                } catch (IOException e) {
                    logger.error("Close Failed:{}", e);
                }
            }
        }
        return false;
    }

    /**
     * 从文件数据中提取ASN对象信息(不包含实际的加密数据)的byte数组.
     *
     * @param infile input file.
     * @return byte array.
     */
    @Override
    public byte[] readInfoFromFile(String infile) {
        // Reads only the outer BER tag-length-value of the header, without touching the ciphertext
        // after it.
        if (null == infile || "".equals(infile)) {
            logger.error("Infile Error!");
            return null;
        }

        File file = new File(infile);
        if (!file.exists() || !file.isFile()) {
            logger.error("File:{} not exist or is not a File", infile);
            return null;
        }

        FileInputStream fileInputStream = null;

        try {
            fileInputStream = new FileInputStream(file);
            // One-byte buffer reused for the tag and for the first length byte.
            byte[] buffer = new byte[1];

            fileInputStream.read(buffer);

            // 0x30 is the BER tag of a constructed SEQUENCE, the outer type of
            // QkSignedAndEnvelopedData; any other first byte means this is not an envelope file.
            if (buffer[0] != (byte) 0x30) {
                logger.error("Tag Error!");
                return null;
            }

            // Bytes are collected as read so the exact header encoding can be returned for
            // decoding.
            List<Byte> result = new ArrayList<>();

            result.add(buffer[0]);

            int len = 0;

            fileInputStream.read(buffer);
            result.add(buffer[0]);

            // A lone 0x80 is the indefinite-length form, whose end cannot be found from the length
            // bytes, so it is refused.
            if (buffer[0] == (byte) 0x80) {
                logger.error("Length Error");
                return null;
            }
            // High bit set means long form: the low seven bits count the length bytes that follow,
            // capped at 4 here so the length fits in an int.
            if ((buffer[0] & 0x80) > 0) {
                int lenCount = buffer[0] & 0x7F;

                if (lenCount > 4) {
                    logger.error("Buffer too long!");
                    return null;
                }

                byte[] readBuffer = new byte[lenCount];

                int readNumber = fileInputStream.read(readBuffer);
                if (readNumber != lenCount) {
                    logger.error("Read Error!");
                    return null;
                }

                // Length bytes are big-endian: for 0x82 0x01 0x2C, lenCount is 2 and len = (0x01
                // << 8) + 0x2C = 300, and the returned array is 1 + 3 + 300 = 304 bytes.
                for (int index = 0; index < lenCount; index++) {
                    if (index == 0) {
                        len = readBuffer[index] & 0xFF;
                    } else {
                        len = len << 8;
                        len = len + (readBuffer[index] & 0x0ff);
                    }
                }

                for (byte b : readBuffer) {
                    result.add(b);
                }

            } else {
                // Short form: a value from 0 to 127 is the length itself.
                len = buffer[0];
            }

            // Rejects a negative length, which comes from four length bytes with the top bit set,
            // and a length larger than the whole file.
            if (len < 0 || len > file.length()) {
                logger.error("Length Error");
                return null;
            }

            byte[] value = new byte[len];

            int readNumber = fileInputStream.read(value);
            if (readNumber != len) {
                logger.error("Read size Error!");
                return null;
            }

            for (byte b : value) {
                result.add(b);
            }

            // Tag, length bytes and value together form the array passed to decodeASN1Object; its
            // length is the ciphertext offset.
            byte[] beforeDecode = new byte[result.size()];

            int index = 0;
            for (Byte b : result) {
                beforeDecode[index++] = b;
            }
            return beforeDecode;

        } catch (FileNotFoundException e) {
            logger.error("File Not Fount:{}", e);
        } catch (IOException e) {
            logger.error("Caught Error:{}", e);
        } finally {
            if (null != fileInputStream) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    logger.error("FileInputStram closed failed,Exception:{}", e);
                }
            }
        }
        return null;
    }

    /**
     * 从文件数据中提取ASN对象信息(不包含实际的加密数据)的byte数组.
     *
     * @param inArray input array.
     * @return byte array.
     */
    @Override
    public byte[] readInfoFromArrays(byte[] inArray) {

        // Same outer TLV parse as readInfoFromFile, on an array holding the header followed by the
        // body; returns only the header bytes.
        if (inArray[0] != (byte) 0x30) {
            logger.error("Tag Error!");
            return null;
        }

        int len = 0;
        // Counts the tag byte and the first length byte; long-form length bytes and the value are
        // added below.
        int totalLen = 2;

        if (inArray[1] == (byte) 0x80) {
            logger.error("Length Error");
            return null;
        }

        if ((inArray[1] & 0x80) > 0) {
            int lenCount = inArray[1] & 0x7F;

            if (lenCount > 4) {
                logger.error("Buffer too long!");
                return null;
            }

            totalLen = totalLen + lenCount;

            // Length bytes start at index 2 and are read big-endian; with 0x81 0x50 the length is
            // 80 and totalLen becomes 2 + 1 + 80 = 83.
            for (int index = 2; index < (lenCount + 2); index++) {
                if (index == 2) {
                    len = inArray[index] & 0xFF;
                } else {
                    len = len << 8;
                    len = len + (inArray[index] & 0x0ff);
                }
            }
            totalLen = totalLen + len;

            logger.info("LenCount:{}", lenCount);
        } else {
            len = inArray[1];
            totalLen = totalLen + len;
        }

        logger.info("TotalLen:{}", totalLen);

        byte[] result = new byte[totalLen];

        // inArray must be at least totalLen long; the copy is the input for decodeASN1Object, and
        // totalLen is the body offset for modifyArray or decryptArray.
        System.arraycopy(inArray, 0, result, 0, totalLen);

        return result;
    }

    /**
     * 将byte数组反序列化为对象
     *
     * @param beforeDecode byte array of asn obj.
     * @return asn obj.
     */
    @Override
    public QkSignedAndEnvelopedData decodeASN1Object(byte[] beforeDecode) {
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(beforeDecode);
        QkSignedAndEnvelopedData qkSignedAndEnvelopedData = new QkSignedAndEnvelopedData();
        try {
            // Decodes into a fresh object; an IOException from malformed BER gives null instead of
            // a partial object.
            qkSignedAndEnvelopedData.decode(byteArrayInputStream);
            return qkSignedAndEnvelopedData;
        } catch (IOException e) {
            logger.error("Decode Error!,Exception:{}", e);
        } finally {
            if (null == byteArrayInputStream) {
                try {
                    byteArrayInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * 从ans.1结构中获取内容密钥.
     *
     * @param qkSignedAndEnvelopedData the asn obj of DecKey.
     * @param decKeyId                 DecKeyId
     * @param decKey                   DecKey
     * @return the content key.
     */
    @Override
    public QtKey getContentKey(QkSignedAndEnvelopedData qkSignedAndEnvelopedData, QtKeyId decKeyId, QtKey decKey) {

        // Entries with a version other than 1, a non-matching key id, an unknown algorithm OID or
        // a failed decrypt are skipped and the next entry is tried; null means none worked.
        List<RecipientInfo> list = qkSignedAndEnvelopedData.getRecipientInfos().getRecipientInfo();

        if (null == list) {
            logger.error("Get RecipientInfo Error");
            return null;
        }

        logger.debug("DecKeyId:{}", decKeyId);

        for (RecipientInfo recipientInfo : list) {
            if (1 != recipientInfo.getVersion().intValue()) {
                logger.error("Recipi Version Error!");
                continue;
            }

            byte[] keyId = recipientInfo.getKeyId().value;
            // Key ids are compared byte by byte with Arrays.equals.
            if (Arrays.equals(keyId, decKeyId.getBuffer())) {
                // 判断算法类型
                EEncrypAlg eEncrypAlg = getEncAlgByOId(recipientInfo.getKeyEncryptionAlgorithm().value);
                if (null == eEncrypAlg) {
                    continue;
                }

                try {
                    byte[] key = jQtCrypto.decryptData(recipientInfo.getEncryptedKey().value, recipientInfo.getEncryptedKey().value.length, eEncrypAlg, decKey.getBuffer());
                    return new QtKey(key);
                } catch (Exception e) {
                    logger.error("KeyId is same,but decryptData failed,maybe the keyValue was Error!:{}", e);
                    continue;
                }
            } else {
                logger.info("KeyId not same！");
            }
        }
        return null;
    }

    /**
     * Reverse of getOIDFromEncAlg, comparing OID arrays by content; each OID maps to its
     * PKCS5PADDING variant, and an unknown or null OID gives null.
     */
    private EEncrypAlg getEncAlgByOId(int[] oid) {
        if (null == oid) {
            logger.error("Oid is null!");
            return null;
        }

        if (Arrays.equals(oid, AES_128_CBC_OID)) {
            return EEncrypAlg.AES128_CBC_PKCS5PADDING;
        } else if (Arrays.equals(oid, AES_128_ECB_OID)) {
            return EEncrypAlg.AES128_ECB_PKCS5PADDING;
        } else if (Arrays.equals(oid, AES_256_CBC_OID)) {
            return EEncrypAlg.AES256_CBC_PKCS5PADDING;
        } else if (Arrays.equals(oid, AES_256_ECB_OID)) {
            return EEncrypAlg.AES256_ECB_PKCS5PADDING;
        }
        logger.error("not support EncAlg!");
        return null;
    }

    /**
     * 获取加密内容数据.
     *
     * @param qkSignedAndEnvelopedData the asn obj of contentKey.
     * @param key                      content key.
     * @return ContentInfo.
     */
    @Override
    public ContentInfo getContent(QkSignedAndEnvelopedData qkSignedAndEnvelopedData, QtKey key) {

        // Decodes the content name and algorithm from the header; the optional encrypted content
        // is decrypted only when present, and setEncryptedContentInfo sets only the algorithm and
        // the name.
        EncryptedContentInfo encryptedContentInfo = qkSignedAndEnvelopedData.getEncryptedContentInfo();

        ContentInfo contentInfo = new ContentInfo();
        String name;
        try {
            // UTF-8 matches the encoding used in setEncryptedContentInfo.
            name = new String(encryptedContentInfo.getContentName().value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            logger.error("get ContentName Error:{}", e);
            return null;
        }

        contentInfo.setName(name);

        EEncrypAlg returnEncrypAlg = getEncAlgByOId(encryptedContentInfo.getContentEncryptionAlgorithm().value);
        if (null == returnEncrypAlg) {
            logger.error("get EncAlg error!");
            return null;
        }
        contentInfo.seteEncrypAlg(returnEncrypAlg);

        EncryptedContent beforeDec = encryptedContentInfo.getEncryptedContent();

        if (null != beforeDec) {
            byte[] result;
            try {
                result = jQtCrypto.decryptData(beforeDec.value, beforeDec.value.length, returnEncrypAlg, key.getBuffer());
            } catch (Exception e) {
                logger.error("Decrypt Error:{}", e);
                return null;
            }
            contentInfo.setContent(result);
        }

        return contentInfo;
    }

    /**
     * 读取并解密文件.
     *
     * @param inputFile        encrypted file.
     * @param offset           offset.
     * @param digestAlg        digest algorithm.
     * @param encrypAlg        encrypt algorithm.
     * @param decKey           decrypt key.
     * @param outFile          output file.
     * @param stopableCallable stopableCallable.
     * @return digest data.
     */
    @Override
    public QtDigest readAndDecryptFile(String inputFile, int offset, EDigestAlg digestAlg, EEncrypAlg encrypAlg, QtKey decKey, String outFile, StopableCallable stopableCallable) {

        logger.info("InputFile:{},Offset:{},OutFile {}", inputFile, offset, outFile);

        File file = new File(inputFile);

        if (!file.exists() || !file.isFile()) {
            logger.error("InputFile:{} not exist or is not a File", inputFile);
            return null;
        }

        File outPutFile = new File(outFile);
        // Any missing directories of the output path are created before writing.
        File parentFile = outPutFile.getParentFile();
        if (!parentFile.exists()) {
            parentFile.mkdirs();
        }
        // An existing output is deleted, so the result holds only this decryption.
        if (outPutFile.exists()) {
            logger.warn("OutFile:{} is exist,Delete it", outFile);
            outPutFile.delete();
        }

        logger.info("{} created!", outPutFile.getAbsolutePath());

        long fileLength = file.length();  //文件总长度

        // The ciphertext is everything after the header, whose length is offset.
        long readSize = fileLength - offset;    //读取文件长度

        /*每次读取的密文长度:100M明文加密后的长度*/
        int maxPack = align(MAX_ENCRYPT_FILE_SIZE, 16) + 16;

        // maxPack is the ciphertext size of one full plaintext chunk, e.g. 104857616 for 100 MiB;
        // the pieces line up with what readAndEncryptFile wrote only when MAX_ENCRYPT_FILE_SIZE
        // equals its 100 MiB chunk size.
        int loopTimes = (int) (readSize / (maxPack));

        int lastSize = (int) (readSize % maxPack);

        // Rounded-up count: a ciphertext of two full packs plus a tail of 50 MiB + 16 bytes gives
        // loopTimes 3 and lastSize 52428816.
        if (lastSize > 0) {
            loopTimes++;
        }

        // A ciphertext shorter than MAX_ENCRYPT_FILE_SIZE gets a buffer just large enough, using
        // the same rounding as encryption; longer ones use maxPack for every read.
        int readBufferSize = 0;
        /*当读取一次文件就可以全部读完时,直接将需要读取的长度作为缓冲区大小*/
        if (readSize < MAX_ENCRYPT_FILE_SIZE) {

            /*以分组的大小进行对齐*/
            readBufferSize = align((int) readSize, 16);

            /*当数据的长度正好是若干个16字节时,由实际填充长度时会额外增加一组BLOCK,用于填充整组数据*/
            if ((readSize % 16) == 0) {
                readBufferSize += 16;
            }
        } else {
            readBufferSize = maxPack;
        }

        logger.info("FileLength:{},OffSet:{},ReadBufferSize:{},loopTimes:{},LastSize:{}", fileLength, offset, readBufferSize, loopTimes, lastSize);
        FileInputStream fileInputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            // The input is positioned past the header with skip(offset) before the loop, so every
            // read returns ciphertext.
            fileInputStream = new FileInputStream(file);
            fileOutputStream = new FileOutputStream(outPutFile);

            // Both buffers are reused for every piece; resultBuffer matches the read size, and
            // decrypted output is no longer than its ciphertext, so each piece fits.
            byte[] encReadBuffer = new byte[readBufferSize];
            byte[] digest = null;

            /*跳过不需要读的内容*/
            fileInputStream.skip(offset);

            int readNumber;
            byte[] resultBuffer  = new byte[readBufferSize];

            // Mirrors the encryption loop: each piece is decrypted, hashed with the same XOR fold
            // and appended, so the final digest equals the one from encryption when the boundaries
            // line up.
            for (int index = 0; index < loopTimes; index++) {
                //退出当前线程
                if (Thread.currentThread().isInterrupted()){
                    logger.info("The thread has been Interrupted!");
                    return null;
                }

                //暂停
                if(null != stopableCallable){

                    // Pausing works as in readAndEncryptFile: the thread waits on the callable
                    // until it is notified, and an interrupt ends the method through the
                    // InterruptedException handler.
                    if (stopableCallable.isStop()){
                        logger.info("The task is to stop!");
                        synchronized (stopableCallable){
                            stopableCallable.wait();
                        }
                    }
                }

                logger.info("Decrypt {} of {} part", (index + 1), loopTimes);

                readNumber = fileInputStream.read(encReadBuffer);

                // Only the last piece may be short, and only when the ciphertext is not a whole
                // number of packs; every other read must return exactly maxPack bytes.
                if (index == (loopTimes - 1) && lastSize > 0) {
                    if (readNumber != lastSize) {
                        logger.error("ReadLastSize Error,it should be {},but it was {}", lastSize, readNumber);
                        return null;
                    }
                } else {
                    if (readNumber != maxPack) {
                        logger.error("Read To Buffer Error,it should be {},but it was {}", maxPack, readNumber);
                        return null;
                    }
                }

                logger.info("Read {} bytes from {}", readNumber, inputFile);
                // The decrypted length can be shorter than readNumber because padding is removed;
                // only resultNumber bytes are hashed and written.
                int resultNumber = jQtCrypto.decryptData(encReadBuffer, readNumber, encrypAlg, decKey.getBuffer(), resultBuffer);

                digest = getDigestFromMultiBuff(resultBuffer, resultNumber, digest);

                if (null == digest) {
                    logger.error("GenerateDigest Error");
                    return null;
                }

                fileOutputStream.write(resultBuffer, 0, resultNumber);

                /*返回处理百分比*/
                float percent = (float) (index + 1) / loopTimes;

                percent = (float) (Math.round(percent * 10000)) / 10000;

                if (null != stopableCallable) {
                    stopableCallable.setProcessPercent(percent);
                }


                logger.info("Write {} bytes to Decrypt File:{}", resultNumber, outFile);
            }
            // The caller compares this with the digest stored in the header by way of checkDigest.
            return new QtDigest(digest);
        } catch (FileNotFoundException e) {
            logger.error("", e);
        } catch (IOException e) {
            logger.error("", e);
        } catch (InterruptedException e) {
            logger.info("The thread has been Interrupted!");
        } catch (Exception e) {
            logger.error("", e);
        } finally {
            if (null != fileInputStream) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    logger.error("Close the FileInputStream Error!:{}", e);
                }
            }

            if (null != fileOutputStream) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    logger.error("Close the FileOtuputStream Error!:{}", e);
                }
            }
        }

        return null;
    }

    /**
     * 对byte数组进行解密.
     *
     * @param inArray   encrypted byte array.
     * @param offset    offset.
     * @param digestAlg digest algorithm.
     * @param eEncrypAlg encrypt algorithm.
     * @param key       decrypt key.
     * @return the content data of decrypt.
     */
    @Override
    public EncryptInfo decryptArray(byte[] inArray, int offset, EDigestAlg digestAlg, EEncrypAlg eEncrypAlg, QtKey key) {
        // offset must be the header length, e.g. from readInfoFromArrays; everything after it is
        // decrypted in one call.
        byte[] beforeDec = new byte[inArray.length - offset];
        System.arraycopy(inArray, offset, beforeDec, 0, beforeDec.length);

        try {
            byte[] afterDec = jQtCrypto.decryptData(beforeDec, beforeDec.length, eEncrypAlg, key.getBuffer());
            //生成digest
            byte[] digest = jQtCrypto.generateDigest(afterDec, afterDec.length, digestAlg, null);
            // A single SHA-256 over the whole plaintext; for data up to one 100 MiB chunk this
            // equals the XOR fold used for files, since one hash XORs with nothing.
            QtDigest qtDigest = new QtDigest(digest);
            return new EncryptInfo(afterDec, qtDigest);
        } catch (Exception e) {
            logger.error("Decrypt the ByteArray Error:{}", e);
            return null;
        }
    }

    /**
     * 校验文件完整性.
     *
     * @param qkSignedAndEnvelopedData The asn obj of Digest data.
     * @param key                      decrypt key.
     * @param digest                   digest.
     * @return the status of Check digest, success is true.
     */
    @Override
    public boolean checkDigest(QkSignedAndEnvelopedData qkSignedAndEnvelopedData, QtKey key, QtDigest digest) {

        DigestInfo digestInfo = qkSignedAndEnvelopedData.getDigestInfo();
        if (null == digestInfo) {
            logger.error("Digest is null!");
            return false;
        }

        // The stored digest is decrypted with the content key using the algorithm named in
        // digestEncryptionAlgorithm, then compared byte by byte with the digest computed during
        // decryption.
        EncryptedDigest encryptedDigest = digestInfo.getEncryptedDigest();
        EEncrypAlg encrypAlg = getEncAlgByOId(digestInfo.getDigestEncryptionAlgorithm().value);
        try {
            byte[] decDigest = jQtCrypto.decryptData(encryptedDigest.value, encryptedDigest.value.length, encrypAlg, key.getBuffer());
            return Arrays.equals(decDigest, digest.getBuffer());
        } catch (Exception e) {
            logger.error("Decrypt the Digest Error:{}", e);
            return false;
        }
    }

    /**
     * 对数据进行加密.
     *
     * @param source     source data.
     * @param encKey     encryption key.
     * @param eEncrypAlg encryption algorithm.
     * @param digestAlg  digest algorithm.
     * @return encrypted data.
     */
    @Override
    public EncryptInfo encryptArray(byte[] source, QtKey encKey, EEncrypAlg eEncrypAlg, EDigestAlg digestAlg) {
        // Encrypts the whole array in one call and hashes the plaintext, not the ciphertext,
        // matching what decryptArray hashes after decrypting.
        try {
            //加密数据
            byte[] afterEnc = jQtCrypto.encryptData(source, source.length, eEncrypAlg, encKey.getBuffer());

            //生成digest
            byte[] digest = jQtCrypto.generateDigest(source, source.length, digestAlg, null);
            QtDigest digestObj = new QtDigest(digest);

            return new EncryptInfo(afterEnc, digestObj);
        } catch (Exception e) {
            logger.error("EncryptArray Error,Exception:{}", e);
        }

        return null;
    }

    /**
     * 将ans1对象序列化为byte数组.
     *
     * @param qkSignedAndEnvelopedData QkSignedAndEnvelopedData.
     * @return 文件的byte数组
     */
    @Override
    public byte[] writeASN1ObjToByteArray(QkSignedAndEnvelopedData qkSignedAndEnvelopedData) {

        // Encodes the header in memory with the same encoder settings as the file writers, so
        // modifyArray gets the same bytes that writeASN1ObjToPlaceHolder would write.
        BerByteArrayOutputStream berOutputStream = null;
        try {
            berOutputStream = new BerByteArrayOutputStream(1000, true);

            qkSignedAndEnvelopedData.encode(berOutputStream);

            byte[] asn1 = berOutputStream.getArray();

            logger.info("ASN1Obj size is {}", asn1.length);
            return asn1;
        } catch (IOException e) {
            logger.error("Write ASN1Obj Error:{}", e);
        } finally {
            if (null != berOutputStream) {
                try {
                    berOutputStream.close();
                } catch (IOException e) {
                    logger.error("Close Failed:{}", e);
                }
            }
        }
        return null;
    }
}
