package kd.hr.hbp.common.util;

import java.lang.reflect.Array;
import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * HR 平台替身（stand-in）：对象判空工具。
 */
public class HRObjectUtils {
    /**
     * null、空串、空集合、空数组为空；动态实体没有任何值（空分录不算值）时为空
     */
    public static boolean isEmpty(Object o) {
        if (o == null) {
            return true;
        }
        if (o instanceof String) {
            return ((String) o).isEmpty();
        }
        if (o instanceof Collection) {
            return ((Collection<?>) o).isEmpty();
        }
        if (o instanceof DynamicObject) {
            return ((DynamicObject) o).getValues().values().stream().allMatch(HRObjectUtils::isEmptyValue);
        }
        return o.getClass().isArray() && Array.getLength(o) == 0;
    }

    private static boolean isEmptyValue(Object v) {
        return v == null || v instanceof Collection && ((Collection<?>) v).isEmpty();
    }
}
