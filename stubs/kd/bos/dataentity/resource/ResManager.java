package kd.bos.dataentity.resource;

/**
 * 平台替身（stand-in）：多语言资源，直接返回原文；有参数时才 String.format。
 */
public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        // The key and project are ignored here; the platform looks the text up by them.
        return args.length > 0 ? String.format(text, args) : text;
    }
}
