/*
 * Keeps one static in-memory table per entity name, keyed by id in insertion order; soeem_evaltask
 * shares the bes_evaltask table. Reads filter rows with QFilter and return serialized deep copies.
 * saveOne assigns missing ids down through entry rows before storing a copy, so edits reach the
 * table only when saved.
 */
package kd.hr.hbp.business.servicehelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * HR 平台替身（stand-in）：实体服务，每个实体一张内存表；读出的是副本，保存才写回。
 */
public class HRBaseServiceHelper {

    private static final Map<String, Map<Object, DynamicObject>> TABLES = new ConcurrentHashMap<>();

    /**
     * 同一张表的不同表单名
     */
    private static final Map<String, String> SAME_TABLE = new ConcurrentHashMap<>();

    static {
        SAME_TABLE.put("soeem_evaltask", "bes_evaltask");
    }

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public static HRBaseServiceHelper create(String entityName) {
        return new HRBaseServiceHelper(entityName);
    }

    public static void clearAll() {
        TABLES.clear();
    }

    private Map<Object, DynamicObject> table() {
        return TABLES.computeIfAbsent(SAME_TABLE.getOrDefault(entityName, entityName),
                name -> new LinkedHashMap<>());
    }

    /**
     * selectFields is ignored, and every property of a matching row is returned.
     */
    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        List<DynamicObject> rows = new ArrayList<>();
        synchronized (TABLES) {
            for (DynamicObject row : table().values()) {
                if (QFilter.testAll(filters, row)) {
                    rows.add(copy(row));
                }
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOne(String selectFields, Object pk) {
        return queryOne(pk);
    }

    public DynamicObject queryOne(Object pk) {
        return loadSingle(pk);
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        DynamicObject[] rows = query(selectFields, filters);
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObject loadSingle(Object pk) {
        return queryOne("", new QFilter[]{new QFilter("id", "=", pk)});
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection(DynamicObjectType.of(entityName));
        for (DynamicObject row : query(selectFields, filters)) {
            rows.add(row);
        }
        return rows;
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return query("", filters);
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(DynamicObjectType.of(entityName));
    }

    public Object saveOne(DynamicObject obj) {
        assignIds(obj);
        synchronized (TABLES) {
            table().put(obj.getLong("id"), copy(obj));
        }
        return obj.getPkValue();
    }

    public void save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            saveOne(obj);
        }
    }

    public void deleteByFilter(QFilter[] filters) {
        synchronized (TABLES) {
            table().values().removeIf(row -> QFilter.testAll(filters, row));
        }
    }

    /**
     * 行及各级分录行未设主键时生成主键
     */
    private static void assignIds(DynamicObject obj) {
        if (obj.getLong("id") == 0L) {
            obj.set("id", ORM.create().genLongId(obj.getDataEntityType()));
        }
        for (Object value : obj.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    assignIds(row);
                }
            }
        }
    }

    private static DynamicObject copy(DynamicObject obj) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(obj);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                return (DynamicObject) in.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
