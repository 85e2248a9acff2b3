package cn.calsavan.qkcl.envelope;

import cn.calsavan.qkcl.crypto.enums.EEncrypAlg;
import cn.calsavan.qkcl.envelope.enums.EOpType;
import cn.calsavan.qkcl.envelope.exception.EnvelopEncErrorException;
import cn.calsavan.qkcl.envelope.future.StopableFuture;
import cn.calsavan.qkcl.envelope.future.StopableFutureTask;
import cn.calsavan.qkcl.envelope.pojo.QtKey;
import cn.calsavan.qkcl.envelope.pojo.QtKeyId;
import cn.calsavan.qkcl.envelope.pojo.QtRecipientInfo;
import cn.calsavan.qkcl.envelope.pojo.ResultInfo;

import java.util.List;

/**
 * Contract for building, opening and re-keying digital envelopes, over files or byte arrays. The
 * two file encrypt and decrypt calls are asynchronous: failures surface only when get is called on
 * the returned future, not as a thrown EnvelopEncErrorException. The byte-array calls and both
 * modify calls run synchronously and declare that exception instead. encryptFile returns
 * StopableFuture while decryptFile returns the concrete StopableFutureTask, so callers should not
 * assume the two are interchangeable. Decrypt and modify calls take keyId to locate the wrapped
 * private key and key to unwrap it.
 */
public interface EnvelopEncInterface {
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
    StopableFuture<Boolean> encryptFile(String inFile, List<QtRecipientInfo> qtRecipientInfoList, EEncrypAlg eInEncryAlg, String outFile);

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
    StopableFutureTask<String> decryptFile(String inFile, QtKeyId keyId, QtKey key, String outPath);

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
    String modifyRecipientInfo(EOpType eModifyType, String inFile, QtKeyId keyId, QtKey key, List<QtRecipientInfo> qtRecipientInfoList) throws EnvelopEncErrorException;

    /**
     * 字节数组的加解密，输入全部字节输入完成后，再进行后续字节数据的输出，耗费资源较大
     * @param inArray 源二进制数组
     * @param qtRecipientInfoList 接收者信息列表，主要包括数字信封公钥信息，所采用的密钥加密算法
     * @param eInEncryAlg 设置加密源文件的算法
     * @param arrayName 原文名称
     * @return 返回加密之后的结果
     * @throws EnvelopEncErrorException
     */
    byte[] encryptByteArray(byte[] inArray, List<QtRecipientInfo> qtRecipientInfoList, EEncrypAlg eInEncryAlg, String arrayName) throws EnvelopEncErrorException;
    /**
     * 根据私钥密文的信息定位，解开一份密文私钥，通过该私钥对原文进行解密
     *
     * @param inArray 加密之后的结果
     * @param keyId   数字信封公钥对应的KeyId，用来作为查询条件，找到合适的私钥密文
     * @param key     数字信封私钥，用来解开当前的私钥密文
     * @return 解密后的原文
     * @throws EnvelopEncErrorException
     */
    ResultInfo decryptByteArray(byte[] inArray, QtKeyId keyId, QtKey key) throws EnvelopEncErrorException;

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
    byte[] modifyRecipientInfoForByteArray(EOpType eOpType, byte[] inArray, QtKeyId keyId, QtKey key, List<QtRecipientInfo> qtRecipientInfoList) throws EnvelopEncErrorException;
}
