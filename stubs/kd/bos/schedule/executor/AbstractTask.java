package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

/**
 * 平台替身（stand-in）：调度任务基类。
 */
public abstract class AbstractTask {
    public abstract void execute(RequestContext ctx, Map<String, Object> params) throws KDException;
}
