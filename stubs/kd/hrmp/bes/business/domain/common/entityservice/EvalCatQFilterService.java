// 替身（stand-in）：金蝶 HR 平台评价基础应用（kd.hrmp.bes）的替代实现——考评类别过滤。
package kd.hrmp.bes.business.domain.common.entityservice;

import kd.bos.orm.query.QFilter;

/**
 * 考评类别过滤服务。
 */
public class EvalCatQFilterService {

    /** 高管考评（SIHC）的考评类别编码，存于 bes_evaltask.evalcat */
    public static final String SIHC_EVAL_CAT = "SIHC";

    /**
     * 只保留考评类别属于 SIHC 的评价任务
     *
     * @return bes_evaltask 上的过滤条件
     */
    public static QFilter getSIHCEvalCatQFilter() {
        return new QFilter("evalcat", "=", SIHC_EVAL_CAT);
    }
}
