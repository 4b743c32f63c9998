package kd.bos.orm;

import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * 平台替身（stand-in）：ORM，只提供主键生成。
 */
public interface ORM {

    AtomicLong SEQUENCE = new AtomicLong(System.currentTimeMillis() * 1000L);

    static ORM create() {
        return type -> SEQUENCE.incrementAndGet();
    }

    long genLongId(IDataEntityType type);
}
