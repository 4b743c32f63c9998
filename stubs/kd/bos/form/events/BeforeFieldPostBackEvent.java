package kd.bos.form.events;

/**
 * 平台替身（stand-in）：字段值回传前事件（字段、行号、值）。
 */
public class BeforeFieldPostBackEvent {
    private final String key;
    private final int rowIndex;
    private final Object value;

    public BeforeFieldPostBackEvent(String key, int rowIndex, Object value) {
        this.key = key;
        this.rowIndex = rowIndex;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public Object getValue() {
        return value;
    }
}
