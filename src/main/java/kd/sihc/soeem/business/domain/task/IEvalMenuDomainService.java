package kd.sihc.soeem.business.domain.task;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * description: 考评跟踪菜单领域服务
 *
 */
public interface IEvalMenuDomainService {
	/**
	 * 查出所有数据
	 *
	 * @param filters filters
	 * @return DynamicObjectCollection
	 */
	DynamicObjectCollection queryOriginalCollection(QFilter filters);
}
