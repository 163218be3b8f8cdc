/*
 * Invokes a public method, declared or inherited, by name and parameter types through reflection,
 * and lets lookup, access and invocation exceptions reach the caller.
 */
package app.reflect;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectUtils {
    public static Object invokeMethod(Object thisObj, String methodName, Class<?>[] parameterTypes, Object... args)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Method method = thisObj.getClass().getMethod(methodName, parameterTypes);
        method.setAccessible(true);
        return method.invoke(thisObj, args);
    }
}
