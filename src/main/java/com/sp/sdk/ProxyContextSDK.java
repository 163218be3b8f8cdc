/*
 * Loads a class from a separate installed system package through that package's class loader and
 * calls its static methods by reflection. Both proxyContext overloads pass the target object to
 * the loaded class's static proxyContext(Object) and return its Boolean result. They return false
 * if loading, lookup or the call throws. initCrash passes a Context the same way and ignores every
 * failure. The class is resolved once and kept in a static field for later calls.
 */
package com.sp.sdk;

import android.content.ContentProvider;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.lang.reflect.Method;

public class ProxyContextSDK {

    private static final String SPS_PROCESS_NAME = "com.vivo.sps";
    /**
     * Null until a load succeeds; a failed load leaves it null, so the next call tries again.
     */
    private static Class<?> sProxyContextImpl = null;
    public static boolean proxyContext(Context sysContext, ContextWrapper targetContext) {
        Method loadModule;
        try {
            loadModule = getProxyContextImpl(sysContext).getDeclaredMethod("proxyContext", Object.class);
            loadModule.setAccessible(true);
            // Called with a null receiver, so the target method must be static. A null or
            // non-Boolean result makes the cast or unboxing throw, and the catch turns that into
            // false.
            return (Boolean) loadModule.invoke(null, targetContext);
        } catch (Throwable t) {
            return false;
        }
    }


    public static boolean proxyContext(Context sysContext, ContentProvider targetContext) {
        Method loadModule;
        try {
            loadModule = getProxyContextImpl(sysContext).getDeclaredMethod("proxyContext", Object.class);
            loadModule.setAccessible(true);
            return (Boolean) loadModule.invoke(null, targetContext);
        } catch (Throwable t) {
            return false;
        }
    }

    public static Class<?> getProxyContextImpl(Context context) throws PackageManager.NameNotFoundException, ClassNotFoundException {
        if (sProxyContextImpl == null){
            // Only code from a package installed on the system image is loaded.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(SPS_PROCESS_NAME, 0);
            // The package must carry FLAG_SYSTEM; if it does not, NameNotFoundException is thrown,
            // just as when the package is not installed.
            if ((info.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                throw new PackageManager.NameNotFoundException(SPS_PROCESS_NAME);
            }
            // CONTEXT_INCLUDE_CODE gives a class loader over the package's code, and
            // CONTEXT_IGNORE_SECURITY lets that code load into this process.
            sProxyContextImpl = context.createPackageContext(SPS_PROCESS_NAME,
                    Context.CONTEXT_IGNORE_SECURITY | Context.CONTEXT_INCLUDE_CODE).getClassLoader()
                    .loadClass("com.vivo.sp.context.ProxyContextImpl");
        }
        return sProxyContextImpl;
    }

    public static void initCrash(Context context) {
        try {
            Method initCrash = getProxyContextImpl(context).getDeclaredMethod("initCrash", Context.class);
            initCrash.setAccessible(true);
            // Failures are swallowed, so if the package or method is missing, crash setup is
            // skipped without any sign to the caller.
            initCrash.invoke(null, context);
        } catch (Throwable ignored) {
        }
    }

}
