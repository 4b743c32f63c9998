package kd.bos.form;

/**
 * 平台替身（stand-in）：消息框按钮。
 */
public enum MessageBoxOptions {
    OK, OKCancel
}
