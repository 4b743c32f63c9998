package kd.bos.dataentity.metadata.dynamicobject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * 平台替身（stand-in）：动态实体类型，按名称识别实体或分录，属性在使用时登记；
 * 表单或实体在 metadata/&lt;标识&gt;.properties 中声明的字段（"分录.字段=缺省值"）带缺省值，并归属其分录。
 */
public class DynamicObjectType implements IDataEntityType, Serializable {
    private static final long serialVersionUID = 1L;

    private static final Map<String, DynamicObjectType> ROOTS = new ConcurrentHashMap<>();

    private final String name;
    private final Map<String, DynamicObjectType> entries = new LinkedHashMap<>();
    private final Set<String> properties = new LinkedHashSet<>();
    /** 声明的字段及缺省值：不含点号的属于本类型，"分录.字段" 属于该分录 */
    private final Map<String, Object> declared;
    /** 本类型声明的字段及缺省值 */
    private final Map<String, Object> defaults = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this(name, new LinkedHashMap<>());
    }

    private DynamicObjectType(String name, Map<String, Object> declared) {
        this.name = name;
        this.declared = declared;
        declared.forEach((key, value) -> {
            if (key.indexOf('.') < 0) {
                defaults.put(key, value);
            }
        });
        properties.addAll(defaults.keySet());
    }

    /**
     * 实体的共享根类型
     */
    public static DynamicObjectType of(String entityName) {
        return ROOTS.computeIfAbsent(entityName, key -> new DynamicObjectType(key, loadDeclared(key)));
    }

    /**
     * 读取声明：空值为文本 ""，整数为 long，其余为文本
     */
    private static Map<String, Object> loadDeclared(String entityName) {
        Map<String, Object> fields = new LinkedHashMap<>();
        try (InputStream in = DynamicObjectType.class.getResourceAsStream("/metadata/" + entityName + ".properties")) {
            if (in != null) {
                Properties properties = new Properties();
                properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                properties.stringPropertyNames().forEach(key -> {
                    String value = properties.getProperty(key).trim();
                    fields.put(key, value.matches("-?\\d+") ? (Object) Long.valueOf(value) : value);
                });
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return fields;
    }

    /**
     * 本类型声明的字段及缺省值，新建的行带上这些值
     */
    public Map<String, Object> getDefaults() {
        return defaults;
    }

    /**
     * 声明该字段的分录，未声明时为 null
     */
    public String getDeclaringEntry(String field) {
        for (String key : declared.keySet()) {
            int dot = key.indexOf('.');
            if (dot > 0 && key.substring(dot + 1).equals(field)) {
                return key.substring(0, dot);
            }
        }
        return null;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * 分录行类型，首次使用时创建
     */
    public synchronized DynamicObjectType getEntryType(String entryKey) {
        return entries.computeIfAbsent(entryKey, key -> {
            Map<String, Object> sub = new LinkedHashMap<>();
            declared.forEach((field, value) -> {
                if (field.startsWith(key + ".")) {
                    sub.put(field.substring(key.length() + 1), value);
                }
            });
            return new DynamicObjectType(key, sub);
        });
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
