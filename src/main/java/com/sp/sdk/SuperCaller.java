package com.sp.sdk;

import com.sp.sdk.log.SdkLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reflection helper that obtains singleton instances through their static
 * getInstance() method and invokes declared methods on objects.
 */
public class SuperCaller {

	private SuperCaller() {}

	public static SuperCaller getInstance() {
		return Instance.INSTANCE;
	}

	/**
	 * Invokes a method declared by the instance's class, returns null on failure.
	 */
	public Object invokeInstanceMethod(Object instance, String methodName, Class<?>[] paramsType, Object... args) {
		try {
			Method method = instance.getClass().getDeclaredMethod(methodName, paramsType);
			SdkLog.d("find method:"+ methodName);
			method.setAccessible(true);
			return method.invoke(instance,(Object[])args);
		} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
			SdkLog.e("invokeInstanceMethod failed",e);
		}
		return null;
	}

	/**
	 * Calls the static getInstance() of the given class.
	 * @param clazz
	 * @return the instance, or null on failure
	 */
	public Object getInstanceObject(Class<?> clazz){
		try {
			Method method = clazz.getDeclaredMethod("getInstance");
			method.setAccessible(true);
			Object instance = method.invoke(null);
			return instance;
		} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
			e.printStackTrace();
		}
		return null;
	}


	/**
	 * Loads the class with the super context's class loader and calls its static getInstance().
	 * @param className (class's full name)
	 * @return the instance, or null on failure
	 */
	public Object getInstanceObject(String className){
		try {
			Class<?> clazz = SuperSdk.getInstance().getSuperContext().getClassLoader().loadClass(className);
			Method method = clazz.getDeclaredMethod("getInstance");
			method.setAccessible(true);
			Object instance = method.invoke(null);
			return instance;
		} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
				| InvocationTargetException e) {
			e.printStackTrace();
		}
		return null;
	}

	private static class Instance {
		private static final SuperCaller INSTANCE = new SuperCaller();
	}

}
