package kd.bos.form.events;

/**
 * 平台替身（stand-in）：操作执行前事件参数，可取消。
 */
public class BeforeDoOperationEventArgs {
    private boolean cancel;

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
