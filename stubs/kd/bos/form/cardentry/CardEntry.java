package kd.bos.form.cardentry;

/**
 * 平台替身（stand-in）：卡片分录控件，由 {@link kd.bos.form.control.Control} 实现。
 */
public interface CardEntry {
    void setChildVisible(boolean visible, int row, String... keys);

    void setChildEnable(boolean enable, int row, String... keys);

    /**
     * 该行子控件最近一次设定的可见性，未设定为 null
     */
    Boolean isChildVisible(int row, String key);

    /**
     * 该行子控件最近一次设定的可用性，未设定为 null
     */
    Boolean isChildEnable(int row, String key);
}
