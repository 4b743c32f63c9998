/*
 * Holds one DynamicObject typed by the form id and serves every model call from it. Entries are
 * that object's collection properties, and current rows sit in a per-entry map that defaults to 0.
 * lastEntry and lastSubEntry steer the row-level setValue overloads when a field is declared on no
 * entry.
 */
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * 平台替身（stand-in）：表单数据模型，数据包是表单标识类型的 DynamicObject，分录在使用时产生。
 */
public class FormDataModel extends AbstractFormDataModel {
    private final DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();
    /** 最近建行的分录 */
    private String lastEntry;
    /** 最近写入的子分录 */
    private String lastSubEntry;

    public FormDataModel(String formId) {
        this.dataEntity = new DynamicObject(DynamicObjectType.of(formId));
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        // includeEntry is ignored, and the same object is returned either way.
        return dataEntity;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return getEntryEntity(entryKey).get(row);
    }

    /**
     * 当前行，未设定时为 0
     */
    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, 0);
    }

    /**
     * 宿主设定分录当前行
     */
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public Object getValue(String key) {
        return dataEntity.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        dataEntity.set(key, value);
    }

    /**
     * 写入声明该字段的分录；未声明时写入行类型含该字段的分录（最近建行的分录优先），都没有时写入最近建行的分录
     */
    @Override
    public void setValue(String key, Object value, int row) {
        String target = dataEntity.getDataEntityType().getDeclaringEntry(key);
        if (target == null && lastEntry != null && getEntryEntity(lastEntry).getDynamicObjectType().hasProperty(key)) {
            target = lastEntry;
        }
        for (Map.Entry<String, Object> e : dataEntity.getValues().entrySet()) {
            if (target == null && e.getValue() instanceof DynamicObjectCollection
                && ((DynamicObjectCollection) e.getValue()).getDynamicObjectType().hasProperty(key)) {
                target = e.getKey();
            }
        }
        if (target == null && lastEntry == null) {
            throw new IllegalStateException("没有分录含字段 " + key);
        }
        getEntryEntity(target != null ? target : lastEntry).get(row).set(key, value);
    }

    /**
     * 写入某分录第 parentRow 行的子分录：优先类型含该字段的子分录，其次上次写入的子分录，
     * 再次该父行中第一个有第 row 行的子分录
     */
    @Override
    public void setValue(String key, Object value, int row, int parentRow) {
        Map.Entry<String, Object> byField = null;
        Map.Entry<String, Object> byLast = null;
        Map.Entry<String, Object> byRow = null;
        for (Object v : dataEntity.getValues().values()) {
            if (!(v instanceof DynamicObjectCollection) || ((DynamicObjectCollection) v).size() <= parentRow) {
                continue;
            }
            for (Map.Entry<String, Object> sub : ((DynamicObjectCollection) v).get(parentRow).getValues().entrySet()) {
                if (!(sub.getValue() instanceof DynamicObjectCollection)) {
                    continue;
                }
                DynamicObjectCollection rows = (DynamicObjectCollection) sub.getValue();
                if (byField == null && rows.getDynamicObjectType().hasProperty(key) && rows.size() > row) {
                    byField = sub;
                }
                if (byLast == null && sub.getKey().equals(lastSubEntry) && rows.size() > row) {
                    byLast = sub;
                }
                if (byRow == null && rows.size() > row) {
                    byRow = sub;
                }
            }
        }
        Map.Entry<String, Object> entry = byField != null ? byField : byLast != null ? byLast : byRow;
        if (entry == null) {
            throw new IllegalStateException("第 " + parentRow + " 行没有可写入 " + key + " 的子分录");
        }
        lastSubEntry = entry.getKey();
        ((DynamicObjectCollection) entry.getValue()).get(row).set(key, value);
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }

    /**
     * 在已有行之后追加 count 行
     */
    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        lastEntry = entryKey;
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = entry.size();
            entry.addNew();
        }
        return rows;
    }

    /**
     * 按取值表逐行追加
     */
    @Override
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter values) {
        lastEntry = entryKey;
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        int[] rows = new int[values.getRows().size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = entry.size();
            DynamicObject row = entry.addNew();
            values.getRows().get(i).forEach(row::set);
        }
        return rows;
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return batchCreateNewEntryRow(entryKey, 1)[0];
    }
}
