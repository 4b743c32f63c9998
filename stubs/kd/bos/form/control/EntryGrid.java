package kd.bos.form.control;

/**
 * 平台替身（stand-in）：分录表格控件，由 {@link Control} 实现。
 */
public interface EntryGrid {
    int[] getSelectRows();

    /**
     * 宿主设定选中行
     */
    void setSelectRows(int... rows);
}
