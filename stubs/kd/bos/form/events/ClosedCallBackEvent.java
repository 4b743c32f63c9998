package kd.bos.form.events;

/**
 * 平台替身（stand-in）：子页面关闭回调事件，带回返回数据。
 */
public class ClosedCallBackEvent {
    private final Object returnData;

    public ClosedCallBackEvent(Object returnData) {
        this.returnData = returnData;
    }

    public Object getReturnData() {
        return returnData;
    }
}
