package kd.bos.entity.cache;

/**
 * 平台替身（stand-in）：应用缓存。
 */
public interface IAppCache {
    <T> void put(String key, T value);

    <T> T get(String key, Class<T> type);
}
