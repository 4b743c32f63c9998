/*
 * Scheduled job that calls the evaluation-task domain service's scheduleComplete and nothing else.
 * It uses neither the request context nor the job parameter map, and it returns no result, so how
 * the service picks tasks to complete is left to that service.
 */
package kd.sihc.soeem.business.schedule.evaltask;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.hrmp.bes.business.domain.evaltask.EvalTaskDomainServiceImpl;
import kd.hrmp.bes.business.domain.evaltask.IEvalTaskDomainService;
import kd.sihc.soeem.business.domain.servicehelper.SoeemServiceFactory;

public class EvalTaskCompleteTask extends AbstractTask {
    private static final Log log = LogFactory.getLog(EvalTaskCompleteTask.class);
    /**
     * Obtained from the service factory when the job object is created, so each execution of this
     * instance reuses it.
     */
    private final IEvalTaskDomainService evalTaskDomainService = SoeemServiceFactory.getService(EvalTaskDomainServiceImpl.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        log.info("EvalTaskCompleteTask begin");
        // Exceptions from the service are not caught here and propagate to the scheduler.
        this.evalTaskDomainService.scheduleComplete();
    }
}
