// Stand-in for the host platform's service dispatch (calls into other apps' or clouds' services):
// a registry of service objects called by reflection in the caller's thread.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import kd.bos.context.RequestContext;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * Services are registered by whoever plays the deployment (the example, the tests) under cloud
 * id, app id and service name. A call finds the public method of that name whose parameter count
 * matches the arguments and runs it on the calling thread, so the service sees the caller's
 * RequestContext; the caller's context is put back afterwards. An exception thrown by the service
 * reaches the caller as it is when it is a RuntimeException or an Error.
 */
public class DispatchServiceHelper {

    private static final String BOS_CLOUD = "bos";

    private static final ConcurrentMap<String, Object> SERVICES = new ConcurrentHashMap<>();

    private DispatchServiceHelper() {
    }

    /**
     * Registers (or replaces) the object that serves cloudId/appId/serviceName.
     */
    public static void register(String cloudId, String appId, String serviceName, Object impl) {
        SERVICES.put(key(cloudId, appId, serviceName), impl);
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
                                          Object... args) {
        Object service = SERVICES.get(key(cloudId, appId, serviceName));
        if (service == null) {
            throw new KDBizException(new ErrorCode("bos.dispatch.001",
                    String.format("service %s/%s/%s is not registered", cloudId, appId, serviceName)));
        }
        Object[] params = args == null ? new Object[0] : args;
        Method method = findMethod(service.getClass(), methodName, params);
        if (method == null) {
            throw new KDBizException(new ErrorCode("bos.dispatch.002",
                    String.format("service %s/%s/%s has no public method %s with %d parameters",
                            cloudId, appId, serviceName, methodName, params.length)));
        }
        RequestContext caller = RequestContext.get();
        try {
            return method.invoke(service, params);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            KDBizException wrapped = new KDBizException(new ErrorCode("bos.dispatch.003", String.valueOf(cause)));
            wrapped.initCause(cause);
            throw wrapped;
        } catch (IllegalAccessException | IllegalArgumentException e) {
            KDBizException wrapped = new KDBizException(new ErrorCode("bos.dispatch.004",
                    String.format("cannot call %s.%s: %s", serviceName, methodName, e)));
            wrapped.initCause(e);
            throw wrapped;
        } finally {
            RequestContext.set(caller);
        }
    }

    /**
     * Same as invokeBizService with cloud id "bos".
     */
    public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... args) {
        return invokeBizService(BOS_CLOUD, appId, serviceName, methodName, args);
    }

    private static String key(String cloudId, String appId, String serviceName) {
        return cloudId + "/" + appId + "/" + serviceName;
    }

    private static Method findMethod(Class<?> type, String name, Object[] args) {
        for (Method m : type.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                return m;
            }
        }
        return null;
    }
}
