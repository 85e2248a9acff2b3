/*
 * Runs one file decryption as a stoppable task: the service inherited from StopableCallable
 * decrypts inFile with the given key id and key into outPath. The callable passes itself as the
 * last argument, which hands the service its stop flag and progress field.
 */
package cn.calsavan.qkcl.envelope.future;

import cn.calsavan.qkcl.envelope.pojo.QtKey;
import cn.calsavan.qkcl.envelope.pojo.QtKeyId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DecryptStopableCallable extends StopableCallable<String> {
    static final Logger logger = LoggerFactory.getLogger(DecryptStopableCallable.class);
    private String inFile;
    private QtKeyId keyId;
    private QtKey key;
    private String outPath;

    public DecryptStopableCallable(String inFile, QtKeyId keyId, QtKey key, String outPath){
        this.inFile = inFile;
        this.keyId = keyId;
        this.key = key;
        this.outPath = outPath;
    }

    @Override
    public String call() throws Exception {

        String result = null;
        try {
            result = encInterface.decryptFile(inFile,keyId,key,outPath,this);
        } catch (Exception e) {
            logger.error("EncryptFile Error:{}",e);
        }
        return result;
    }
}
