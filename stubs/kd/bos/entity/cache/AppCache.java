package kd.bos.entity.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 平台替身（stand-in）：按应用取进程内的 Map 缓存，每个应用一个。
 */
public class AppCache {
    private static final Map<String, IAppCache> CACHES = new ConcurrentHashMap<>();

    public static IAppCache get(String appId) {
        return CACHES.computeIfAbsent(appId, id -> new MapCache());
    }

    private static class MapCache implements IAppCache {
        private final Map<String, Object> values = new HashMap<>();

        @Override
        public synchronized <T> void put(String key, T value) {
            values.put(key, value);
        }

        @Override
        public synchronized <T> T get(String key, Class<T> type) {
            return type.cast(values.get(key));
        }
    }
}
