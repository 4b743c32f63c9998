/*
 * Resolves app/service to a cached implementation, creating a registered default reflectively on
 * first use. It then calls the first public method whose name and argument count match, so
 * overloads with the same count are not told apart. invokeBizService ignores cloud.
 */
package kd.hr.hbp.business.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDException;

/**
 * HR 平台替身（stand-in）：微服务调用，按（应用, 服务）找到登记的实现类（首次使用时创建），再按方法名与参数个数反射调用。
 */
public class HRMServiceHelper {
    private static final Map<String, Object> SERVICES = new HashMap<>();
    /** 登记的服务：（应用/服务）→ 实现类名，首次使用时创建 */
    private static final Map<String, String> DEFAULTS = new HashMap<>();

    static {
        DEFAULTS.put("hrcs/IHRCSDataPermissionService", "kd.hr.hrcs.business.service.HRCSDataPermissionServiceImpl");
        DEFAULTS.put("soebs/IEvalMsgTempService", "kd.sihc.soebs.business.service.EvalMsgTempServiceImpl");
    }

    public static Object invokeHRMPService(String app, String service, String method, Object... args) {
        return invoke(lookup(app, service), app + "/" + service, method, args);
    }

    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        return invoke(lookup(app, service), app + "/" + service, method, args);
    }

    private static synchronized Object lookup(String app, String service) {
        String name = app + "/" + service;
        Object impl = SERVICES.get(name);
        if (impl == null && DEFAULTS.containsKey(name)) {
            try {
                impl = Class.forName(DEFAULTS.get(name)).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new KDException("服务 " + name + " 的默认实现无法创建：" + e, e);
            }
            SERVICES.put(name, impl);
        }
        if (impl == null) {
            throw new KDException("服务 " + name + " 未登记");
        }
        return impl;
    }

    private static Object invoke(Object impl, String name, String method, Object[] args) {
        for (Method m : impl.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                try {
                    return m.invoke(impl, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                        : new KDException("服务 " + name + "." + method + " 调用失败", e.getCause());
                } catch (IllegalAccessException e) {
                    throw new KDException("服务 " + name + "." + method + " 不可调用", e);
                }
            }
        }
        throw new KDException("服务 " + name + " 没有 " + args.length + " 个参数的方法 " + method);
    }
}
