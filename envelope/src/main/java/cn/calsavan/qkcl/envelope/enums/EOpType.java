/*
 * Lists the three kinds of change: adding, removing or replacing.
 */
package cn.calsavan.qkcl.envelope.enums;

public enum EOpType{
    OP_ADD,
    OP_REMOVE,
    OP_REPLACE
}
