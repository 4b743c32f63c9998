package kd.bos.form;

/**
 * 平台替身（stand-in）：前端指令代理。
 */
public interface IClientViewProxy {
    void addAction(String action, Object param);
}
