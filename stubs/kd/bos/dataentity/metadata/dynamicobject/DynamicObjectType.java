package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * 平台替身（stand-in）：动态实体类型，按名称识别实体或分录，属性在使用时登记，无需元数据。
 */
public class DynamicObjectType implements IDataEntityType, Serializable {
    private static final long serialVersionUID = 1L;

    private static final Map<String, DynamicObjectType> ROOTS = new ConcurrentHashMap<>();

    private final String name;
    private final Map<String, DynamicObjectType> entries = new LinkedHashMap<>();
    private final Set<String> properties = new LinkedHashSet<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    /**
     * 实体的共享根类型
     */
    public static DynamicObjectType of(String entityName) {
        return ROOTS.computeIfAbsent(entityName, DynamicObjectType::new);
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * 分录行类型，首次使用时创建
     */
    public synchronized DynamicObjectType getEntryType(String entryKey) {
        return entries.computeIfAbsent(entryKey, DynamicObjectType::new);
    }

    public synchronized boolean hasEntry(String key) {
        return entries.containsKey(key);
    }

    public synchronized boolean hasProperty(String key) {
        return properties.contains(key) || entries.containsKey(key);
    }

    /**
     * 登记属性（供 DynamicObject 使用）
     */
    public synchronized void register(String key) {
        properties.add(key);
    }
}
