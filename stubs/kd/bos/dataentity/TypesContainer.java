package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDException;

/**
 * 平台替身（stand-in）：按类名反射创建并缓存单例。
 */
public class TypesContainer {
    private static final Map<String, Object> INSTANCES = new HashMap<>();

    /**
     * 每个类名只创建一个实例（无参构造）；创建中的类可再取其他单例
     */
    public static synchronized Object getOrRegisterSingletonInstance(String className) {
        Object instance = INSTANCES.get(className);
        if (instance == null) {
            try {
                instance = Class.forName(className).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new KDException("无法创建单例：" + className, e);
            }
            INSTANCES.put(className, instance);
        }
        return instance;
    }
}
