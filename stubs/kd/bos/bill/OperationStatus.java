package kd.bos.bill;

/**
 * 平台替身（stand-in）：单据状态。
 */
public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
