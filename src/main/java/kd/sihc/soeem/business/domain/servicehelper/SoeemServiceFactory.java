/*
 * Returns singleton service instances from TypesContainer, keyed either by a class's own name or
 * by a short service name mapped to an implementation class name.
 */
package kd.sihc.soeem.business.domain.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;

public class SoeemServiceFactory {

    /**
     * Maps each short service name to a fully qualified implementation class name, filled once in
     * the static block.
     */
    private static final Map<String, String> SERVICE_MAP = new HashMap<>(16);

    static {
        SERVICE_MAP.put("IEvalMenuDomainService", "kd.sihc.soeem.business.domain.task.EvalMenuDomainServiceImpl");
        SERVICE_MAP.put("IEvalMsgSendDomainService", "kd.sihc.soeem.business.domain.msg.EvalMsgSendDomainService");
    }


    public static <T> T getService(Class<T> clazz){
        return (T)TypesContainer.getOrRegisterSingletonInstance(clazz.getName());
    }


    public static <T> T getService(String serviceName){
        String className = SERVICE_MAP.get(serviceName);
        // An unregistered name fails with a RuntimeException carrying a localized message that
        // names it.
        if (className == null) {
            throw new RuntimeException(String.format(ResManager.loadKDString("%s对应的服务实现未找到",
                    "SoeemServiceFactory_0", "sihc-soeem-business", new Object[0]),serviceName));
        }
        return (T)TypesContainer.getOrRegisterSingletonInstance(className);
    }
}
