package kd.hr.hbp.common.util;

import java.util.Collection;

/**
 * HR 平台替身（stand-in）：集合工具。
 */
public class HRCollUtil {
    public static boolean isNotEmpty(Collection<?> c) {
        return c != null && !c.isEmpty();
    }
}
