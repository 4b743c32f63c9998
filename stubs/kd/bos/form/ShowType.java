package kd.bos.form;

/**
 * 平台替身（stand-in）：打开方式。
 */
public enum ShowType {
    InContainer
}
