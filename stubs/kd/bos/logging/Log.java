package kd.bos.logging;

/**
 * 平台替身（stand-in）：日志，消息中的 "{}" 依次由参数替换。
 */
public interface Log {
    void info(String msg);

    void info(String format, Object... args);

    void error(String msg, Throwable t);
}
