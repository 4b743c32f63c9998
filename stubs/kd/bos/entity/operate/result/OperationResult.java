package kd.bos.entity.operate.result;

/**
 * 平台替身（stand-in）：操作结果。
 */
public class OperationResult {
    private boolean success;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
