/*
 * Runs one file encryption as a stoppable task: the inherited service receives inFile, the
 * recipient list, the chosen algorithm and outFile, plus this callable as its last argument, which
 * exposes the stop flag and progress field.
 */
package cn.calsavan.qkcl.envelope.future;

import cn.calsavan.qkcl.crypto.enums.EEncrypAlg;
import cn.calsavan.qkcl.envelope.pojo.QtRecipientInfo;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EncryptStopableCallable extends StopableCallable<Boolean> {
    static final Logger logger = LoggerFactory.getLogger(EncryptStopableCallable.class);
    private String inFile;
    private String outFile;
    private List<QtRecipientInfo> qtRecipientInfoList;
    private EEncrypAlg eInEncryAlg;

    /**
     * The list reference is kept as given, so changing the list before call runs changes what the
     * service receives.
     */
    public EncryptStopableCallable(String inFile, String outFile, List<QtRecipientInfo> qtRecipientInfoList, EEncrypAlg eEncrypAlg){
        this.inFile = inFile;
        this.outFile = outFile;
        this.qtRecipientInfoList = qtRecipientInfoList;
        this.eInEncryAlg = eEncrypAlg;
    }

    @Override
    public Boolean call() throws Exception{
        boolean result = false;
        try {
            result = encInterface.encryptFile(inFile,qtRecipientInfoList,eInEncryAlg,outFile,this);
        } catch (Exception e) {
            logger.error("EncryptFile Error:{}",e);
        }
        return result;
    }
}
