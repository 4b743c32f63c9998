// 替身（stand-in）：金蝶 HR 平台评价基础应用（kd.hrmp.bes）的替代实现——登录业务参数。
package kd.hrmp.bes.business.domain.login;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 登录业务参数领域服务：读取评价链接对应的登录参数记录（bes_loginbizparam）。
 */
public class LoginBizParamDomainService {
    private static final LoginBizParamDomainService INSTANCE = new LoginBizParamDomainService();

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("bes_loginbizparam");

    public static LoginBizParamDomainService getInstance() {
        return INSTANCE;
    }

    /**
     * 按id读取登录参数记录：evaltaskid、evalcontentid、evaluatortype、evaluatorid、evalbody
     *
     * @param id 记录id（链接参数 bizCustomParam，可为文本）
     * @return 记录，不存在时为 null
     */
    public DynamicObject queryOne(Object id) {
        return id == null ? null : helper.queryOne(id);
    }
}
