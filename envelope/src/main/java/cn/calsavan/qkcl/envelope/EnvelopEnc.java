/*
 * Builds and opens digital envelopes: data is encrypted under a fresh content key, that key and
 * the recipient list go into a version-1 ASN.1 structure, and the encoded structure is placed
 * ahead of the ciphertext. File encryption and decryption each run on a new thread and hand back a
 * stoppable future, while the byte-array and recipient-editing methods run on the caller's thread.
 * Each synchronous method sends every step to the shared EnvelopEncService and turns a null or
 * false step result into an EnvelopEncErrorException, so a later step only runs after the earlier
 * ones succeeded. The three methods that open an existing envelope read the header, decode it,
 * check the version and recover the content key from the given key id and key before doing
 * anything else.
 */
package cn.calsavan.qkcl.envelope;

import cn.calsavan.qkcl.crypto.enums.EDigestAlg;
import cn.calsavan.qkcl.crypto.enums.EEncrypAlg;
import cn.calsavan.qkcl.envelope.asn.QkSignedAndEnvelopedData;
import cn.calsavan.qkcl.envelope.enums.EOpType;
import cn.calsavan.qkcl.envelope.exception.EnvelopEncErrorException;
import cn.calsavan.qkcl.envelope.future.DecryptStopableCallable;
import cn.calsavan.qkcl.envelope.future.EncryptStopableCallable;
import cn.calsavan.qkcl.envelope.future.StopableCallable;
import cn.calsavan.qkcl.envelope.future.StopableFuture;
import cn.calsavan.qkcl.envelope.future.StopableFutureTask;
import cn.calsavan.qkcl.envelope.pojo.ContentInfo;
import cn.calsavan.qkcl.envelope.pojo.EncryptInfo;
import cn.calsavan.qkcl.envelope.pojo.QtKey;
import cn.calsavan.qkcl.envelope.pojo.QtKeyId;
import cn.calsavan.qkcl.envelope.pojo.QtRecipientInfo;
import cn.calsavan.qkcl.envelope.pojo.ResultInfo;
import cn.calsavan.qkcl.envelope.service.EnvelopEncService;
import cn.calsavan.qkcl.envelope.service.EnvelopEncServiceInterface;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 保密封装组件接口实现
 */
public class EnvelopEnc implements EnvelopEncInterface {

    static final Logger logger = LoggerFactory.getLogger(EnvelopEnc.class);

    /**
     * Holds the single instance; it is volatile so that a thread seeing it non-null in
     * getInstance's unlocked first check also sees a fully constructed object.
     */
    private static volatile EnvelopEnc envelopEnc = null;

    /**
     * Private so that getInstance is the only way to obtain an instance.
     */
    private EnvelopEnc() {

    }

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two threads that both saw null from each creating an instance.
     */
    public static EnvelopEnc getInstance() {
        if (envelopEnc == null) {
            synchronized (EnvelopEnc.class) {
                if (envelopEnc == null) {
                    envelopEnc = new EnvelopEnc();
                }
            }
        }
        return envelopEnc;
    }

    /**
     * Set while the single instance is being constructed, so it is ready before getInstance
     * returns it; every synchronous method below works through this one service object.
     */
    private EnvelopEncServiceInterface envelopEncService = EnvelopEncService.getEnvelopEncService();

    /**
     * 公钥文件的加密，提供异步加密，支持进度的查询，可暂停和恢复
     *
     * @param inFile 源文件路径
     * @param qtRecipientInfoList 接收者信息列表，主要包括数字信封公钥信息，所采用的密钥加密算法
     * @param eInEncryAlg 设置加密源文件的算法
     * @param outFile 加密后输出的文件
     * @return 返回文件加密执行Future对象指针，获取到该对象的指针，可以通过该对象，获取当前的加密进度，暂停和停止，异步的获取加密结果
     * 如果加密成功，测试当前Future对象的get方法的返回结果为true，执行过程中的异常信息，可通过测试get方法抛出异常方法来确定具体原因
     */
    public StopableFuture<Boolean> encryptFile(String inFile, List<QtRecipientInfo> qtRecipientInfoList, EEncrypAlg eInEncryAlg, String outFile) {
        // Each call starts its own unpooled thread and returns at once; a failure inside the work
        // only shows up when the caller calls get on the returned task.
        StopableCallable stopableCallable = new EncryptStopableCallable(inFile, outFile, qtRecipientInfoList, eInEncryAlg);
        StopableFutureTask<Boolean> stopableFutureTask = new StopableFutureTask<Boolean>(stopableCallable);
        new Thread(stopableFutureTask).start();
        return stopableFutureTask;
    }

    /**
     * 公钥文件的解密，提供异步解密，支持进度的查询，可暂停和恢复
     *
     * @param inFile 源文件路径
     * @param keyId 数字信封公钥对应的KeyId，用来作为查询条件，找到合适的私钥密文
     * @param key 数字信封私钥，用来解开当前的私钥密文
     * @param outPath 解密后输出的文件
     * @return 返回文件解密执行Future对象指针，获取到该对象的指针，可以通过该对象，获取当前的解密进度，暂停和停止，异步的获取解密结果
     * 如果解密成功，测试当前Future对象的get方法的返回结果为实际的解密原文的加密名称
     * 执行过程中的异常信息，可通过测试get方法抛出异常方法来确定具体原因
     */
    public StopableFutureTask<String> decryptFile(String inFile, QtKeyId keyId, QtKey key, String outPath) {
        DecryptStopableCallable decryptStopableCallable = new DecryptStopableCallable(inFile, keyId, key, outPath);
        StopableFutureTask<String> stopableFutureTask = new StopableFutureTask<String>(decryptStopableCallable);
        // Same pattern as encryptFile: one new thread per call, and errors surface through get on
        // the returned task.
        new Thread(stopableFutureTask).start();
        return stopableFutureTask;
    }

    /**
     * 公钥文件的加密，指定加密原文后，增加/删除数字信封公钥
     *
     * @param eModifyType      公钥的操作类型，指定为增加，或者是删除
     * @param inFile 源文件路径
     * @param keyId 数字信封公钥对应的KeyId，用来作为查询条件，找到合适的私钥密文
     * @param key 数字信封私钥，用来解开当前的私钥密文
     * @param qtRecipientInfoList 接收者信息列表，主要包括数字信封公钥信息，所采用的密钥加密算法
     * @return 返回一个修改之后最新的文件绝对路径，可以用来再次作为源文件，进入相应的解密或是处理流程
     * @throws EnvelopEncErrorException
     */
    public String modifyRecipientInfo(EOpType eModifyType, String inFile, QtKeyId keyId, QtKey key, List<QtRecipientInfo> qtRecipientInfoList) throws EnvelopEncErrorException {
        // A null or empty path is rejected before any file access.
        if (inFile == null || "".equals(inFile)) {
            logger.error("Infile Argument Error");
            throw new EnvelopEncErrorException("Infile Argument Error");
        }
        logger.info("InputFile is:{}", inFile);
        // 获取用来二级制存储的ANS1对象
        byte[] info = envelopEncService.readInfoFromFile(inFile);
        if (info == null) {
            logger.error("ReadInfoFromFile Error!");
            throw new EnvelopEncErrorException("ReadInfoFromFile Error!");
        }
        // info.length, the byte size of the header as read, is passed to modifyFile below; after
        // recipients are added or removed, the re-encoded header can differ in size.
        logger.info("Read ASN1 info size:{}", info.length);
        // 通过asn1Coder对象，解码获取真实的二级制文件结果
        QkSignedAndEnvelopedData qkSignedAndEnvelopedData = envelopEncService.decodeASN1Object(info);
        if (qkSignedAndEnvelopedData == null) {
            logger.error("Decode Failed!");
            throw new EnvelopEncErrorException("Decode ans1Obj Error");
        }
        // 如果当前的版本编号不为1，则报错
        if (1 != qkSignedAndEnvelopedData.getVersion().value.intValue()) {
            logger.error("Version check error!");
            throw new EnvelopEncErrorException("Check Version Error");
        }
        // 获取热加密密钥
        QtKey contentKey = envelopEncService.getContentKey(qkSignedAndEnvelopedData, keyId, key);
        // A null content key means the given key id and key could not open the envelope; the
        // method stops before the recipient list or the file is touched.
        if (contentKey == null) {
            logger.error("get ContentKey Error!");
            throw new EnvelopEncErrorException("Get ContentKey Error!");
        }
        // 更新/删除RecipientInfo
        boolean result = envelopEncService.modifyRecipientInfos(eModifyType, qkSignedAndEnvelopedData, contentKey, qtRecipientInfoList);
        // The change is made on the decoded object, and it reaches the file only when that object
        // is passed to modifyFile next.
        if (result == false) {
            logger.error("Modify the RecipientInfos Error!");
            throw new EnvelopEncErrorException("Modify the RecipientInfos Error");
        }
        // 将新的数字信封信息重新写回文件中
        String fileName = envelopEncService.modifyFile(inFile, info.length, qkSignedAndEnvelopedData);
        if (fileName == null) {
            throw new EnvelopEncErrorException("ModifyFile Error");
        }
        logger.info("Modify the RecipientInfo success!");
        return fileName;
    }

    /**
     * 字节数组的加解密，输入全部字节输入完成后，再进行后续字节数据的输出，耗费资源较大
     * @param inArray 源二进制数组
     * @param qtRecipientInfoList 接收者信息列表，主要包括数字信封公钥信息，所采用的密钥加密算法
     * @param eInEncryAlg 设置加密源文件的算法
     * @param arrayName 原文名称
     * @return 返回加密之后的结果
     * @throws EnvelopEncErrorException
     */
    public byte[] encryptByteArray(byte[] inArray, List<QtRecipientInfo> qtRecipientInfoList, EEncrypAlg eInEncryAlg, String arrayName) throws EnvelopEncErrorException {
        // A null input raises an unchecked NullPointerException rather than
        // EnvelopEncErrorException, so callers that catch only the declared exception will not
        // catch it.
        if (inArray == null) {
            throw new NullPointerException();
        }
        if (arrayName == null || "".equals(arrayName)) {
            logger.error("ArrayName = null!");
            throw new EnvelopEncErrorException("Name could't be null!");
        }
        // 构建一个新的热加密密钥
        QtKey key = new QtKey();
        // A fresh random content key is made for every call, so two encryptions of the same bytes
        // use different keys.
        key.randomValue();

        // 加密原文并生成摘要
        EncryptInfo encryptInfo = envelopEncService.encryptArray(inArray, key, eInEncryAlg, EDigestAlg.SHA256_ALGO);
        // encryptArray returns both the ciphertext and a SHA-256 digest; decryptByteArray also
        // hard-codes SHA-256, so the two must be changed together.
        if (encryptInfo == null) {
            logger.error("Encrypt the byte[] and generate digest error!");
            throw new EnvelopEncErrorException("Encrypt the byte[] and generate digest error!");
        }
        // 构建用来写信息的ASN1对象
        QkSignedAndEnvelopedData qkSignedAndEnvelopedData = new QkSignedAndEnvelopedData();
        // 构建version信息
        envelopEncService.setVersion(qkSignedAndEnvelopedData, 1);
        // 构建RecipientInfo信息
        boolean ret = envelopEncService.setRecipientInfos(qkSignedAndEnvelopedData, key, qtRecipientInfoList);
        if (ret == false) {
            logger.error("Set RecipientInfos Error!");
            throw new EnvelopEncErrorException("Set RecipientInfos Error!");
        }
        // The stored digest, together with the content algorithm and key, is what checkDigest
        // compares against when the envelope is decrypted.
        ret = envelopEncService.setDigestInfo(qkSignedAndEnvelopedData, EDigestAlg.SHA256_ALGO, encryptInfo.getDigest(), eInEncryAlg, key);
        if (ret == false) {
            logger.error("Set DigestAlgId Error!");
            throw new EnvelopEncErrorException("Set DigestAlgId Error!");
        }
        // 构建加密原文信息
        ret = envelopEncService.setEncryptedContentInfo(qkSignedAndEnvelopedData, null, arrayName, eInEncryAlg, key);
        // The arrayName stored by the call above is the name that decryptByteArray later returns
        // in its ResultInfo.
        if (ret == false) {
            logger.error("Set EncryptedContentInfo Error!");
            throw new EnvelopEncErrorException("Set EncryptedContentInfo Error!");
        }
        // 将ASN1对象进行写入
        byte[] head = envelopEncService.writeASN1ObjToByteArray(qkSignedAndEnvelopedData);
        if (head == null) {
            logger.error("WriteASNInfo Error");
            throw new EnvelopEncErrorException("WriteASNInfo Error");
        }

        // Output layout is the header followed by the ciphertext: with a 300-byte header and 16
        // bytes of ciphertext the result is 316 bytes, and the ciphertext starts at offset 300.
        // decryptByteArray relies on this by using the header length as the ciphertext offset.
        byte[] result = new byte[head.length + encryptInfo.getContent().length];
        System.arraycopy(head, 0, result, 0, head.length);
        System.arraycopy(encryptInfo.getContent(), 0, result, head.length, encryptInfo.getContent().length);
        return result;
    }

    /**
     * 根据私钥密文的信息定位，解开一份密文私钥，通过该私钥对原文进行解密
     *
     * @param inArray 加密之后的结果
     * @param keyId   数字信封公钥对应的KeyId，用来作为查询条件，找到合适的私钥密文
     * @param key     数字信封私钥，用来解开当前的私钥密文
     * @return 解密后的原文
     * @throws EnvelopEncErrorException
     */
    public ResultInfo decryptByteArray(byte[] inArray, QtKeyId keyId, QtKey key) throws EnvelopEncErrorException {
        // 参数检测
        if (inArray == null) {
            // As in encryptByteArray, a null array gives NullPointerException, not the declared
            // exception.
            logger.error("InArray Argument Error");
            throw new NullPointerException();
        }
        // 获取用来二级制存储的ASN1对象
        byte[] info = envelopEncService.readInfoFromArrays(inArray);
        // info holds only the leading header bytes; its length is used below as the offset where
        // the ciphertext begins.
        if (info == null) {
            logger.error("ReadInfoFromFile Error!");
            throw new EnvelopEncErrorException("ReadInfoFromFile Error!");
        }
        logger.info("Read ASN1 info size:{}", info.length);
        // 通过asn1Coder对象，解码获取真实的二级制文件结果
        QkSignedAndEnvelopedData qkSignedAndEnvelopedData = envelopEncService.decodeASN1Object(info);
        if (qkSignedAndEnvelopedData == null) {
            logger.error("Decode Failed!");
            throw new EnvelopEncErrorException("Decode ans1Obj Error");
        }
        // 如果当前的版本编号不为1，则报错
        if (1 != qkSignedAndEnvelopedData.getVersion().value.intValue()) {
            logger.error("Version check error!");
            throw new EnvelopEncErrorException("Check Version Error");
        }
        // 获取热加密密钥
        QtKey contentKey = envelopEncService.getContentKey(qkSignedAndEnvelopedData, keyId, key);
        if (contentKey == null) {
            logger.error("get ContentKey Error!");
            throw new EnvelopEncErrorException("Get ContentKey Error!");
        }
        // 获取原文的Content信息
        ContentInfo contentInfo = envelopEncService.getContent(qkSignedAndEnvelopedData, contentKey);
        // contentInfo carries the content algorithm and the name stored at encryption, which the
        // next two steps use.
        if (contentInfo == null) {
            throw new EnvelopEncErrorException("Decrypt Error!Get ContentInfo Error!");
        }
        // decryptArray is given the whole input and the header length, so in the 300-byte-header
        // example it works on the bytes from offset 300 onward; the cipher comes from the header,
        // but the digest algorithm is fixed to SHA-256.
        EncryptInfo encryptInfo = envelopEncService.decryptArray(inArray, info.length, EDigestAlg.SHA256_ALGO, contentInfo.geteEncrypAlg(), contentKey);
        if (encryptInfo == null) {
            throw new EnvelopEncErrorException("Decrypt and generate digest Error");
        }
        // 校验摘要是否一致
        boolean checkDigest = envelopEncService.checkDigest(qkSignedAndEnvelopedData, contentKey, encryptInfo.getDigest());
        // On a digest mismatch nothing is returned, so the caller never receives plaintext that
        // failed the check.
        if (checkDigest == false) {
            logger.error("check the digest failed");
            throw new EnvelopEncErrorException("check the digest failed");
        }
        logger.info("Derypte finished!,return ArrayName name:{}", contentInfo.getName());
        return new ResultInfo(encryptInfo.getContent(), contentInfo.getName());
    }

    /**
     * 根据私钥密文的信息定位，修改某一个私钥对应的公钥信息
     * @param eOpType 视作是删除，还是增加
     * @param inArray 加密之后的结果
     * @param keyId 数字信封公钥对应的KeyId，用来作为查询条件，找到合适的私钥密文
     * @param key 数字信封私钥，用来解开当前的私钥密文
     * @param qtRecipientInfoList 指定新增或是删除的目标公钥的密码套件
     * @return  返回修改公钥之后的加密完成后的结果
     * @throws EnvelopEncErrorException
     */
    public byte[] modifyRecipientInfoForByteArray(EOpType eOpType, byte[] inArray, QtKeyId keyId, QtKey key, List<QtRecipientInfo> qtRecipientInfoList) throws EnvelopEncErrorException {
        // 参数检测
        if (inArray == null) {
            // Same null handling as the other byte-array methods.
            logger.error("InArray Argument Error");
            throw new NullPointerException();
        }
        // 获取用来二级制存储的ASN1对象
        byte[] info = envelopEncService.readInfoFromArrays(inArray);
        if (info == null) {
            logger.error("ReadInfoFromFile Error!");
            throw new EnvelopEncErrorException("ReadInfoFromFile Error!");
        }
        // info.length is kept for modifyArray below, the same header length that decryptArray uses
        // to locate the ciphertext.
        logger.info("Read ASN1 info size:{}", info.length);
        // 通过asn1Coder对象，解码获取真实的二级制文件结果
        QkSignedAndEnvelopedData qkSignedAndEnvelopedData = envelopEncService.decodeASN1Object(info);
        if (qkSignedAndEnvelopedData == null) {
            logger.error("Decode Failed!");
            throw new EnvelopEncErrorException("Decode ans1Obj Error");
        }
        // 如果当前的版本编号不为1，则报错
        if (1 != qkSignedAndEnvelopedData.getVersion().value.intValue()) {
            logger.error("Version check error!");
            throw new EnvelopEncErrorException("Check Version Error");
        }
        // 获取热加密密钥
        QtKey contentKey = envelopEncService.getContentKey(qkSignedAndEnvelopedData, keyId, key);
        if (contentKey == null) {
            logger.error("get ContentKey Error!");
            throw new EnvelopEncErrorException("Get ContentKey Error!");
        }
        // 更新/删除RecipientInfo
        boolean result = envelopEncService.modifyRecipientInfos(eOpType, qkSignedAndEnvelopedData, contentKey, qtRecipientInfoList);
        // As in the file variant, the change is made on the decoded object, which is then
        // re-encoded into the returned array.
        if (result == false) {
            logger.error("Modify the RecipientInfos Error!");
            throw new EnvelopEncErrorException("Modify the RecipientInfos Error");
        }
        // 根据新构建的ASN1Obj，生成修改后的字节数组
        byte[] finalArray = envelopEncService.modifyArray(inArray, info.length, qkSignedAndEnvelopedData);

        // A null result aborts with the checked exception; the input array is returned neither
        // changed nor unchanged.
        if (finalArray == null) {
            throw new EnvelopEncErrorException("WriteInfo Error!");
        }
        logger.info("Modify the RecipientInfo for Array success!");

        return finalArray;
    }
}
