package kd.hr.hbp.common.util;

import java.util.Objects;

/**
 * HR 平台替身（stand-in）：字符串工具（空值安全）。
 */
public class HRStringUtils {
    public static boolean equals(String a, String b) {
        return Objects.equals(a, b);
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
