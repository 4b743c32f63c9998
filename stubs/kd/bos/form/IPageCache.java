package kd.bos.form;

/**
 * 平台替身（stand-in）：页面缓存。
 */
public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
