package kd.bos.entity.datamodel;

/**
 * 平台替身（stand-in）：表单数据模型基类，实现见 {@link FormDataModel}。
 */
public abstract class AbstractFormDataModel implements IDataModel {
    public abstract int[] batchCreateNewEntryRow(String entryKey, TableValueSetter values);
}
