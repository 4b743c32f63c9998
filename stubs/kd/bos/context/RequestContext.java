package kd.bos.context;

/**
 * 平台替身（stand-in）：请求上下文，进程内只有一个当前上下文，首次使用时创建；宿主（测试/示例）用 setter 设定。
 */
public class RequestContext {
    private static RequestContext current;

    private long currUserId;
    private long orgId;
    private String globalSessionId;

    public static synchronized RequestContext get() {
        // A single context serves the whole process in this stub, unlike the platform, which keeps
        // one context per thread.
        if (current == null) {
            current = new RequestContext();
        }
        return current;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }

    public void setGlobalSessionId(String globalSessionId) {
        this.globalSessionId = globalSessionId;
    }
}
