package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 平台替身（stand-in）：批量建行的取值表，按调用顺序成行：当前行已有该字段时另起一行。
 */
public class TableValueSetter {
    private final List<Map<String, Object>> rows = new ArrayList<>();

    public void addField(String field, Object... values) {
        for (Object value : values) {
            if (rows.isEmpty() || rows.get(rows.size() - 1).containsKey(field)) {
                rows.add(new LinkedHashMap<>());
            }
            rows.get(rows.size() - 1).put(field, value);
        }
    }

    /**
     * 已成的行（字段名 → 值）
     */
    public List<Map<String, Object>> getRows() {
        return rows;
    }
}
