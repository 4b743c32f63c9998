/*
 * Checks the service lookup. getService with a class returns one shared instance per class, and a
 * registered interface name returns that same instance. An unregistered name throws a
 * RuntimeException whose message is the name followed by fixed text.
 */
package kd.sihc.soeem.business.domain.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.sihc.soeem.business.domain.msg.EvalMsgSendDomainService;
import kd.sihc.soeem.business.domain.task.EvalMenuDomainServiceImpl;
import kd.sihc.soeem.business.domain.task.IEvalMenuDomainService;

/**
 * 服务查找（任务 15）
 */
public class SoeemServiceFactoryTest {

    /** 每个类只有一个实例，登记的服务名取到同一个实现 */
    @Test
    public void givesOneInstancePerClassAndByName() {
        IEvalMenuDomainService menu = SoeemServiceFactory.getService(EvalMenuDomainServiceImpl.class);
        assertSame(menu, SoeemServiceFactory.getService(EvalMenuDomainServiceImpl.class));
        // The interface's simple name resolves to the same instance that was obtained by class.
        assertSame(menu, SoeemServiceFactory.getService("IEvalMenuDomainService"));
        Object msg = SoeemServiceFactory.getService("IEvalMsgSendDomainService");
        assertTrue(msg instanceof EvalMsgSendDomainService);
        // Lookup by name first, then by class, still yields one instance.
        assertSame(msg, SoeemServiceFactory.getService(EvalMsgSendDomainService.class));
    }

    /** 未登记的服务名报“未找到” */
    @Test
    public void unknownNameThrows() {
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> SoeemServiceFactory.getService("IEvalNoSuchService"));
        // Message is the requested name directly followed by "对应的服务实现未找到".
        assertEquals("IEvalNoSuchService对应的服务实现未找到", e.getMessage());
    }
}
