/*
 * Scheduled job that runs the evaluation-task domain service's scheduled start-up and then sends a
 * BEGIN message for the task ids that start-up returns. Start-up must come first because its id
 * list is the only input to the message step. When no ids come back, the job ends without sending.
 * The request context and job parameters are not used.
 */
package kd.sihc.soeem.business.schedule.evaltask;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.hrmp.bes.business.domain.evaltask.EvalTaskDomainServiceImpl;
import kd.hrmp.bes.business.domain.evaltask.IEvalTaskDomainService;
import kd.hrmp.bes.common.enums.EvalMsgOpEnum;
import kd.sihc.soeem.business.domain.msg.EvalMsgSendDomainService;
import kd.sihc.soeem.business.domain.servicehelper.SoeemServiceFactory;

public class EvalTaskStartUpTask extends AbstractTask {
    private static final Log log = LogFactory.getLog(EvalTaskStartUpTask.class);
    private final IEvalTaskDomainService evalTaskDomainService = SoeemServiceFactory.getService(EvalTaskDomainServiceImpl.class);
    private final EvalMsgSendDomainService evalMsgSendDomainService = SoeemServiceFactory.getService(EvalMsgSendDomainService.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        log.info("EvalTaskStartUpTask begin");
        List<Long> evalTaskIds = this.evalTaskDomainService.scheduleStartUp();
        log.info("EvalTaskStartUpTask startUp success, evalTaskIds: {}", evalTaskIds);
        // This check means send is only reached when start-up actually returned ids to notify.
        if (CollectionUtils.isEmpty(evalTaskIds)) {
            log.info("EvalTaskStartUpTask startUp evalTaskIds empty");
            return;
        }
        // The result map from the message service is only logged and is not checked for failures.
        Map<String, Object> sendResult = this.evalMsgSendDomainService.send(evalTaskIds, EvalMsgOpEnum.BEGIN);
        log.info("EvalTaskStartUpTask send success, sendResult: {}", sendResult);
    }
}
