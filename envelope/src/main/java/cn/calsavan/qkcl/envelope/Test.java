/*
 * Runs one asynchronous file encryption from args[0] to args[1] for a single recipient with a
 * random key, then prints progress three times, with ten seconds between prints. It then stops and
 * resumes the task and waits for the result. The recipient's key id is left as newly constructed.
 */
package cn.calsavan.qkcl.envelope;

import cn.calsavan.qkcl.crypto.enums.EEncrypAlg;
import cn.calsavan.qkcl.envelope.future.StopableFuture;
import cn.calsavan.qkcl.envelope.pojo.QtKey;
import cn.calsavan.qkcl.envelope.pojo.QtKeyId;
import cn.calsavan.qkcl.envelope.pojo.QtRecipientInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class Test {
    public static void main(String[] args) {
        EnvelopEncInterface envelopEnc = EnvelopEnc.getInstance();
        List<QtRecipientInfo> list = new ArrayList<>();
        QtRecipientInfo qtRecipientInfo = new QtRecipientInfo();
        qtRecipientInfo.seteEncrypAlg(EEncrypAlg.AES256_CBC_PKCS5PADDING);
        QtKey qtKey = new QtKey();
        qtKey.randomValue();
        qtRecipientInfo.setKey(qtKey);
        QtKeyId keyId = new QtKeyId();
        // Prints the first 32 entries of the recipient key buffer to the console.
        for (int i = 0; i < 32; i++) {
            System.out.print(qtKey.getBuffer()[i] + ",");
        }
        qtRecipientInfo.setKeyId(keyId);
        list.add(qtRecipientInfo);
        try {
            // Needs two arguments; with fewer, the array index exception is caught and printed
            // below.
            StopableFuture future = envelopEnc.encryptFile(args[0], list, EEncrypAlg.AES256_CBC_PKCS5PADDING, args[1]);
            System.out.println(future.getProcessPercent());
            Thread.sleep(10000);
            System.out.println(future.getProcessPercent());
            Thread.sleep(10000);
            System.out.println(future.getProcessPercent());
            future.stop();
            future.resume();
            // The timed get throws TimeoutException if the task is not done within one second; the
            // catch prints it, and the untimed get and the final progress print are skipped.
            future.get(1000, TimeUnit.MILLISECONDS);
            future.get();
            System.out.println(future.getProcessPercent());
        }catch (Exception e){
            e.printStackTrace();
        }

    }
}
