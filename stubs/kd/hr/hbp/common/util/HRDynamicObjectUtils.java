package kd.hr.hbp.common.util;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * HR 平台替身（stand-in）：动态实体工具。
 */
public class HRDynamicObjectUtils {
    /**
     * 把源行已设定的非分录属性值复制到目标行（同名属性），分录不复制
     */
    public static void copy(DynamicObject source, DynamicObject target) {
        for (Map.Entry<String, Object> e : source.getValues().entrySet()) {
            if (!(e.getValue() instanceof DynamicObjectCollection)) {
                target.set(e.getKey(), e.getValue());
            }
        }
    }
}
