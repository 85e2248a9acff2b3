package cn.calsavan.qkcl.envelope.service;

import cn.calsavan.qkcl.crypto.enums.EDigestAlg;
import cn.calsavan.qkcl.crypto.enums.EEncrypAlg;
import cn.calsavan.qkcl.envelope.asn.QkSignedAndEnvelopedData;
import cn.calsavan.qkcl.envelope.enums.EOpType;
import cn.calsavan.qkcl.envelope.exception.EnvelopEncErrorException;
import cn.calsavan.qkcl.envelope.future.StopableCallable;
import cn.calsavan.qkcl.envelope.pojo.ContentInfo;
import cn.calsavan.qkcl.envelope.pojo.EncryptInfo;
import cn.calsavan.qkcl.envelope.pojo.QtDigest;
import cn.calsavan.qkcl.envelope.pojo.QtKey;
import cn.calsavan.qkcl.envelope.pojo.QtKeyId;
import cn.calsavan.qkcl.envelope.pojo.QtRecipientInfo;

import java.util.List;

/**
 * Sizes here are in bytes: 100 MiB is 104857600 and the decrypt limit is 115343360. The extra 10
 * MiB over the encrypt limit leaves room for what sealing adds to a file: the header and the
 * padding. ALIGN_DATA_BYTE matches the 16-byte AES block. PKCS5 padding always adds 1 to 16 bytes,
 * so 64 plain bytes seal to 80. Files above MAX_PACKET_SIZE are handled in parts of at most that
 * size, so no single array passes 100 MiB.
 */
public interface EnvelopEncServiceInterface {

	/**
	 * 默认密钥长度
	 */
	final int DEFAULT_ENVELOP_KEY_LEN = 32;
	/**
	 * 最大的SHA-512值长度
	 */
	final int MAX_DIGEST_LEN = 64;
	/**
	 * 签名者默认版本号
	 */
	final int ENVELOP_SINGER_VERSION = 1;
	/**
	 * 接收者默认版本号
	 */
	final int ENVELOP_RECIPI_VERSION = 1;
	/**
	 * 数据默认版本号
	 */
	final int ENVELOP_DATA_VERSION = 1;
	/**
	 * 单个Byte数组限制100M
	 */
	final int MAX_PACKET_SIZE = 100 * 1024 * 1024;
	/**
	 * 加密的最大文件大小限制100M
	 */
	final int MAX_ENCRYPT_FILE_SIZE = 100 * 1024 * 1024;
	/**
	 * 解密的最大文件大小限制110M
	 */
	final int MAX_DECRYPT_FILE_SIZE = MAX_ENCRYPT_FILE_SIZE + 10 * 1024 * 1024;
	/**
	 * 对齐补充字节
	 */
	final int ALIGN_DATA_BYTE = 16;
	/**
	 * These are the standard NIST AES arcs under 2.16.840.1.101.3.4.1. The last arc gives mode and
	 * key size: 1 and 2 are 128-bit ECB and CBC, and 41 and 42 are 256-bit ECB and CBC. They must
	 * stay exactly as registered, or other decoders will not recognise the algorithm.
	 */
	final static int[] AES_256_ECB_OID = {2, 16, 840, 1, 101, 3, 4, 1, 41};
	final static int[] AES_256_CBC_OID = {2, 16, 840, 1, 101, 3, 4, 1, 42};
	final static int[] AES_128_ECB_OID = {2, 16, 840, 1, 101, 3, 4, 1, 1};
	final static int[] AES_128_CBC_OID = {2, 16, 840, 1, 101, 3, 4, 1, 2};
	final static int[] SHA256_OID = {1, 2, 840, 10045, 4, 3, 2};

    /**
	 * 加密文件工具函数<br/>
	 * 注：输出文件均为QTDES型数字封套<br/>
	 * @param srcFilePath  需要加密的文件完整路径
	 * @param recs         密钥接收者列表
     * @param eEncrypAlg   加密算法
	 * @param dstFilePath  输出的加密文件路径
     * @param future       用于停止加密操作
	 * @return 返回是否执行成功
     * @exception          EnvelopEncErrorException 操作中断异常
	 */
	boolean encryptFile(String srcFilePath, List<QtRecipientInfo> recs, EEncrypAlg eEncrypAlg, String dstFilePath, StopableCallable future) throws EnvelopEncErrorException;

    /**
     * 解密文件
     * @param srcFilePath 需要解密的数字封套路径
     * @param keyId       密钥ID
     * @param key         密钥数据
     * @param dstFilePath 保存的原文件路径
     * @param callable    用于停止解密操作
     * @throws EnvelopEncErrorException 操作中断异常
     */
	String decryptFile(String srcFilePath, QtKeyId keyId, QtKey key, String dstFilePath, StopableCallable callable) throws EnvelopEncErrorException;

	/**
	 * 读取文件数据并加密<br/>
	 * 注：输出文件均为QTDES型数字封套<br/>
	 * @param srcFile      需要加密的文件完整路径
	 * @param dstFile      输出的加密文件路径
	 * @param key          密钥内容
	 * @param encrypAlg    加密算法
	 * @return             返回生成的数字摘要
	 */
	QtDigest readAndEncryptFile(String srcFile, String dstFile, QtKey key, EEncrypAlg encrypAlg, StopableCallable callable);

	/**
	 * 加密文件数据
	 * @param data        被加密的文件数据
	 * @param key         密钥内容
	 * @param eDigestAlg  数字摘要类型
	 * @param eEncrypAlg  加密算法
	 * @return            返回加密后的ASN1对象
	 */
	EncryptInfo encryptArray(byte[] data, QtKey key, EEncrypAlg eEncrypAlg, EDigestAlg eDigestAlg);


	/**
	 * 从文件读出素材对象
	 * @param filePath   文件全路径
	 */
	byte[] readInfoFromFile(String filePath);

	/**
	 * 从文件读出素材对象
	 * @param bytes   文件数组
	 */
	byte[] readInfoFromArrays(byte[] bytes);
	/**
	 * 读取文件的ASN.1结构的数字封套
	 * @param filePath   文件全路径
	 * @param oType      操作类型（加密/解密）
	 * @param asn1Object ASN.1对象（用于编辑）
	 */
	String modifyFile(String filePath, int oType, QkSignedAndEnvelopedData asn1Object);

	/**
	 * 读取内存中的ASN.1结构的数字封套
	 * @param data       数字封套字节数组
	 * @param oType      操作类型（加密/解密）
	 * @param asn1Object ASN.1对象（用于编辑）
	 */
	byte[] modifyArray(byte[] data, int oType, QkSignedAndEnvelopedData asn1Object);

	/**
	 * 设置数字封套版本
	 * @param obj      声明ASN.1数据类型
	 * @param version  版本号
	 */
	void setVersion(QkSignedAndEnvelopedData obj, int version);

	/**
	 * 设置密钥接收者信息
	 * ASN结构：
	 * 		QkEnvelop ::= SEQUENCE {
	 * 			version INTEGER,
	 * 			digestAlgId OBJECT IDENTIFIER,
	 * 			authencrypKeyId OCTET STRING,
	 * 			encrypKeyVal OCTET STRING, //密钥密文
	 * 			iv OCTET STRING,
	 * 			data OCTET STRING
	 * 		}
	 *
	 * @param obj     数字封套对象
	 * @param key     密钥内容
	 * @param recs    接收者列表
	 * @return        是否成功
	 */
	boolean setRecipientInfos(QkSignedAndEnvelopedData obj, QtKey key, List<QtRecipientInfo> recs);

	/**
	 * 设置密钥接收者信息
	 * ASN结构：
	 * 		QkEnvelop ::= SEQUENCE {
	 * 			version INTEGER,
	 * 			digestAlgId OBJECT IDENTIFIER,
	 * 			authencrypKeyId OCTET STRING,
	 * 			encrypKeyVal OCTET STRING, //密钥密文
	 * 			iv OCTET STRING,
	 * 			data OCTET STRING
	 * 		}
	 *
	 * @param obj      数字封套对象
	 * @param oType    操作类型（增加、删除）
	 * @param key      密钥内容
	 * @param recs     接收者列表
	 * @return         是否成功
	 */
	boolean modifyRecipientInfos(EOpType oType, QkSignedAndEnvelopedData obj, QtKey key, List<QtRecipientInfo> recs);

	/**
	 * 设置数字摘要信息
	 * ASN结构：
	 * 		signerInfo ::= SEQUENCE {
	 * 			digestAlg OBJECT IDENTIFIER,
	 * 			digest OCTET STRING,
	 * 			cKeyVersion INTEGER,
	 * 			cKeyId UTF8String,
	 * 			authencrypKeyId OCTET STRING
	 * 		}
	 *
	 * @param obj       数字封套对象
	 * @param dType     数字摘要类型
	 * @param dt        数字摘要实例
	 * @param ePAlg     加密算法类型
	 * @param ek        预加密密钥实例
	 * @return          是否成功
	 */
	boolean setDigestInfo(QkSignedAndEnvelopedData obj, EDigestAlg dType, QtDigest dt, EEncrypAlg ePAlg, QtKey ek);

	/**
	 * 设置密文数据信息
	 * ASN结构：
	 * 		DESEncrypInfo ::= SEQUENCE {
	 * 			contentType OBJECT IDENTIFIER,
	 * 			encrypAlg OBJECT IDENTIFIER,
	 * 			encrypContent OCTET STRING
	 * 		}
	 *
	 * @param obj 数字封套对象
	 * @param srcFile 待加密文件路径
	 * @param dstFile 加密文件保存路径
	 * @param ePAlg 加密算法类型
	 * @param ek 预加密密钥
	 * @return 是否成功
	 */
	boolean setEncryptedContentInfo(QkSignedAndEnvelopedData obj, String srcFile, String dstFile, EEncrypAlg ePAlg, QtKey ek);

	/**
	 * 将ASN1对象写入到文件的预留空间
	 */
	boolean writeASN1ObjToPlaceHolder(String filePath, QkSignedAndEnvelopedData obj);

	/**
	 * 将ASN1对象写入到字节数组
	 * @param obj         数字封套对象
	 * @return            字节数组
	 */
	byte[] writeASN1ObjToByteArray(QkSignedAndEnvelopedData obj);

	/**
	 * 将ASN1对象写入到文件头部（在事先为加密文件预留的空间）
	 */
	boolean writeASN1ObjToFileHeader(String filePath, QkSignedAndEnvelopedData obj);

	/**
	 * 将字节数据解析成ASN1对象
	 */
	QkSignedAndEnvelopedData decodeASN1Object(byte[] asn1Vals);

	/**
	 * 根据密钥id和密钥数据，解密获得内容密钥key
	 */
	QtKey getContentKey(QkSignedAndEnvelopedData obj, QtKeyId kId, QtKey key);

	/**
	 * 获取密文内容
	 */
	ContentInfo getContent(QkSignedAndEnvelopedData obj, QtKey key);

	/**
	 * 读取文件数据并解密
	 */
	QtDigest readAndDecryptFile(String srcFile, int sOpType, EDigestAlg dType, EEncrypAlg eEncAlg, QtKey key, String dstFile, StopableCallable callable);

	/**
	 * 解密文件数据
	 */
	EncryptInfo decryptArray(byte[] srcData, int sOpType, EDigestAlg dType, EEncrypAlg eEncAlg, QtKey key);

	/**
	 * 校验数字摘要
	 */
	boolean checkDigest(QkSignedAndEnvelopedData obj, QtKey key, QtDigest digest);

}
