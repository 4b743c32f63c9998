package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

/**
 * 平台替身（stand-in）：确认框回调监听（回调标识与插件）。
 */
public class ConfirmCallBackListener {
    private final String callBackId;

    public ConfirmCallBackListener(String callBackId, IFormPlugin plugin) {
        // The plugin argument is dropped in this stub; the platform listener keeps it.
        this.callBackId = callBackId;
    }

    public String getCallBackId() {
        return callBackId;
    }
}
