/*
 * Reflection helpers that call methods and constructors by name. Most let reflection exceptions
 * reach the caller, while invokeDeclaredMethod logs them and returns null.
 */
package app.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class ReflectUtils {
	public static Object invokePublicMethod(Object target, String methodName, Class[] parameterTypes, Object... parameterValues) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		// getMethod finds only public methods, inherited ones included, and needs an exact
		// parameter-type list.
		Method method = target.getClass().getMethod(methodName, parameterTypes);
		method.setAccessible(true);
		return method.invoke(target, parameterValues);
	}

	public static Class loadClass(String className) throws ClassNotFoundException {
		return Class.forName(className);
	}

	public static Object invokeDeclaredMethod(Object target, String methodName, Object... parameterValues) {
		try {
			Class targetClass = target.getClass();
			Class[] parameterTypes = new Class[parameterValues.length];
			int length = parameterValues.length;
			for (int i = 0; i < length; i++) {
				// Boxed Integer, Float and Double arguments are matched as int, float and double
				// parameters. Other arguments use their exact runtime class, so a method declared
				// with a supertype, an interface or another primitive such as long does not match.
				if (parameterValues[i].getClass() == Integer.class) {
					parameterTypes[i] = Integer.TYPE;
				} else if (parameterValues[i].getClass() == Float.class) {
					parameterTypes[i] = Float.TYPE;
				} else if (parameterValues[i].getClass() == Double.class) {
					parameterTypes[i] = Double.TYPE;
				} else {
					parameterTypes[i] = parameterValues[i].getClass();
				}
			}
			// getDeclaredMethod searches only the target's own class, not its superclasses.
			Method method = targetClass.getDeclaredMethod(methodName, parameterTypes);
			method.setAccessible(true);
			return method.invoke(target, parameterValues);
		} catch (Exception ex) {
			// Any failure, including a null argument, yields null, which a caller cannot tell
			// apart from a method that returned null or is void.
			LogUtils.logError("ReflectUtils", "invokeMethod", ex);
			return null;
		}
	}

	public static Object newInstanceOf(Class clazz, Class[] parameterTypes, Object... parameterValues) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
		Constructor constructor = clazz.getConstructor(parameterTypes);
		constructor.setAccessible(true);
		return constructor.newInstance(parameterValues);
	}

	public static Object newInstanceByName(String className, Class[] parameterTypes, Object... parameterValues) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
		return newInstanceOf(loadClass(className), parameterTypes, parameterValues);
	}
}
