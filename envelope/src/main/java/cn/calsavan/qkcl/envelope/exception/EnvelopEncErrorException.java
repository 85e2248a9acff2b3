/*
 * Checked exception that carries only a message, with no cause attached.
 */
package cn.calsavan.qkcl.envelope.exception;

public class EnvelopEncErrorException extends Exception{
    public EnvelopEncErrorException(String errorMsg){
        super(errorMsg);
    }
}
