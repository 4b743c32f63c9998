package kd.bos.dataentity.metadata;

/**
 * 平台替身（stand-in）：实体类型。
 */
public interface IDataEntityType {

    String getName();
}
