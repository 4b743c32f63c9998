/*
 * Builds the combined filter for the evaluation-task tracking menu and reads the matching
 * bes_evaltask rows, returning only id and evaltaskstatus. The filter first excludes the SYS_GEN
 * status and rows whose status is null. It then adds the evaluation-category condition, then the
 * current user's data-permission rule when the permission service returns one, and finally any
 * filter the caller supplies. Every condition is and-ed onto the single statusFilter instance,
 * which is then passed to the query as an array.
 */
package kd.sihc.soeem.business.domain.task;

import java.util.Collections;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hrmp.bes.business.domain.common.entityservice.EvalCatQFilterService;
import kd.hrmp.bes.common.enums.EvalTaskStatusEnum;

/**
 * description: 考评跟踪菜单领域服务
 *
 */
public class EvalMenuDomainServiceImpl implements IEvalMenuDomainService {
    private static final Log LOG = LogFactory.getLog(EvalMenuDomainServiceImpl.class);
    private static final HRBaseServiceHelper BES_EVALTASK_HELPER = new HRBaseServiceHelper("bes_evaltask");

    @Override
    public DynamicObjectCollection queryOriginalCollection(QFilter filters) {
        QFilter statusFilter = new QFilter("evaltaskstatus", "!=", EvalTaskStatusEnum.SYS_GEN.getCode());
        // 状态为空的不展示
        QFilter evalTaskStatus = new QFilter("evaltaskstatus", "!=", null);
        // 按考评类别过滤
        QFilter evalCatQF = EvalCatQFilterService.getSIHCEvalCatQFilter();
        statusFilter.and(evalCatQF);
        LOG.info("EvalMenuDomainServiceImpl.queryOriginalCollection evalCatQF:{}", evalCatQF);
        statusFilter.and(evalTaskStatus);
        //得到当前用户的考评跟踪的数据权限
        QFilter dataRuleFilter = (QFilter)HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSDataPermissionService",
                "getDataRule", new Object[]{RequestContext.get().getCurrUserId(), "soeem",
                        "soeem_evaltask", "47150e89000000ac", Collections.emptyMap()});
        // A null rule from the permission service adds no restriction, so the query then relies
        // only on the status, category and caller filters.
        if (dataRuleFilter != null) {
            LOG.info("EvalMenuDomainServiceImpl.queryOriginalCollection dataRuleFilter:{}", dataRuleFilter);
            statusFilter.and(dataRuleFilter);
        }
        if (filters != null) {
            statusFilter.and(filters);
        }
        return BES_EVALTASK_HELPER.queryOriginalCollection("id,evaltaskstatus", statusFilter.toArray());
    }
}
