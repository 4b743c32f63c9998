package kd.bos.dataentity.metadata;

/**
 * 平台替身（stand-in）：实体属性，只有名称；宿主可用 lambda 构造，如 {@code () -> "score"}。
 */
@FunctionalInterface
public interface IDataEntityProperty {
    String getName();
}
