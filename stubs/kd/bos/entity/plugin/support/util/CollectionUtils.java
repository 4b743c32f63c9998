package kd.bos.entity.plugin.support.util;

import java.util.Collection;

/**
 * 平台替身（stand-in）：集合工具。
 */
public class CollectionUtils {
    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }
}
