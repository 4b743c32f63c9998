package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * 平台替身（stand-in）：动态实体，可序列化的属性包；点号路径沿引用读取，分录属性为活动集合。
 */
public class DynamicObject implements Serializable {
    private static final long serialVersionUID = 1L;

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject() {
        this(new DynamicObjectType(""));
    }

    /**
     * 新行带上类型声明的缺省值
     */
    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        values.putAll(type.getDefaults());
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        return get("id");
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public Object get(String prop) {
        if (values.containsKey(prop) || type.hasEntry(prop)) {
            return values.containsKey(prop) ? values.get(prop) : getDynamicObjectCollection(prop);
        }
        int dot = prop.indexOf('.');
        if (dot < 0) {
            // An unknown name without a dot gives null in this stub, unlike the platform, which
            // throws for a property its type does not define.
            return prop.endsWith("_id") ? get(prop.substring(0, prop.length() - 3) + ".id") : null;
        }
        Object head = get(prop.substring(0, dot));
        String rest = prop.substring(dot + 1);
        if (head instanceof DynamicObject) {
            return ((DynamicObject) head).get(rest);
        }
        // 引用只存了主键时，"x.id" 即为该主键
        return "id".equals(rest) && head != null && !(head instanceof Collection) ? head : null;
    }

    public void set(String prop, Object value) {
        if (type.hasEntry(prop) || value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = getDynamicObjectCollection(prop);
            if (value != rows) {
                rows.clear();
                if (value != null) {
                    rows.addAll((Collection<DynamicObject>) value);
                }
            }
            return;
        }
        // Any name is accepted and registered here, whereas the platform's `set` throws for a
        // property missing from the entity type.
        type.register(prop);
        values.put(prop, value);
    }

    /**
     * 按属性序号赋值，序号 0 为主键
     */
    public void set(int propIndex, Object value) {
        if (propIndex != 0) {
            throw new IllegalArgumentException("only the pk (index 0) is addressable by index");
        }
        set("id", value);
    }

    public String getString(String prop) {
        Object value = get(prop);
        return value == null ? null : value.toString();
    }

    public long getLong(String prop) {
        Object value = get(prop);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || value.toString().isEmpty() ? 0L : Long.parseLong(value.toString());
    }

    public int getInt(String prop) {
        return (int) getLong(prop);
    }

    public boolean getBoolean(String prop) {
        Object value = get(prop);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }

    public BigDecimal getBigDecimal(String prop) {
        Object value = get(prop);
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return value.toString().isEmpty() ? null : new BigDecimal(value.toString());
    }

    public Date getDate(String prop) {
        return (Date) get(prop);
    }

    public DynamicObject getDynamicObject(String prop) {
        return (DynamicObject) get(prop);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String prop) {
        Object value = values.get(prop);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type.getEntryType(prop));
        values.put(prop, rows);
        return rows;
    }

    public boolean containsProperty(String prop) {
        return values.containsKey(prop) || type.hasProperty(prop);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
