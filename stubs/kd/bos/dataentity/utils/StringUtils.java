package kd.bos.dataentity.utils;

/**
 * 平台替身（stand-in）：字符串工具。
 */
public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
