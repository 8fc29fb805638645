/* Stand-in for the HR base platform's remote service call: reaches the stand-in services by app and name. */
package kd.hr.hbp.business.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;

import kd.hr.brm.service.BRMPolicyService;

public class HRMServiceHelper {
    private static final Map<String, Object> SERVICES = Collections.singletonMap("brm/IBRMPolicyService",
            new BRMPolicyService());

    private HRMServiceHelper() {
    }

    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object[] args) {
        // Only brm/IBRMPolicyService is known here. Any other app and service pair falls through
        // to the IllegalArgumentException below, while the platform dispatches the call to
        // whatever service is registered under that app.
        Object service = SERVICES.get(appId + "/" + serviceName);
        for (Method method : service == null ? new Method[0] : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                try {
                    return method.invoke(service, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                            : new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("no service " + appId + "/" + serviceName + "." + methodName);
    }
}
