package kd.hr.hbp.common.util;

/**
 * HR 平台替身（stand-in）：图片地址工具，前缀取系统属性 hr.image.baseurl（默认空串）。
 */
public class HRImageUrlUtil {
    public static String getImageFullUrl(String url) {
        return System.getProperty("hr.image.baseurl", "") + url;
    }
}
