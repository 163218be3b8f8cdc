/*
 * Wraps a display-enhance manager class that is loaded by name and reached only through
 * reflection. A lazily created, double-checked singleton looks up that class and its static
 * getInstance once. Each get or set call then looks up the named method again and passes the id,
 * the array and the array's length. Any failure, including a class that could not be found or a
 * null array, is swallowed and reported as -1.
 */
package app.display;

import java.lang.reflect.Method;

public class DisplayEnhanceManager {
    /**
     * volatile so the double-checked getInstance never hands out a partly built object.
     */
    private static volatile DisplayEnhanceManager instance;
    private Object manager;
    private Class<?> managerClass;

    private DisplayEnhanceManager() {
        try {
            this.managerClass = Class.forName("vivo.common.AbsVivoDisplayEnhanceManager");
            Method getInstance = this.managerClass.getDeclaredMethod("getInstance");
            getInstance.setAccessible(true);
            // If any lookup here fails, the fields it had not yet set stay null, and every later
            // call fails inside its try and returns -1.
            this.manager = getInstance.invoke((Object) null);
        } catch (Exception e) {
        }
    }

    public static DisplayEnhanceManager getInstance() {
        if (instance == null) {
            synchronized (DisplayEnhanceManager.class) {
                if (instance == null) {
                    instance = new DisplayEnhanceManager();
                }
            }
        }
        return instance;
    }

    public int getDisplayConfigure(int displayId, int[] configures) {
        Object result;
        int value = -1;
        try {
            Method getMethod = this.managerClass.getDeclaredMethod("getDisplayEnhanceConfigure", new Class[]{Integer.TYPE, int[].class, Integer.TYPE});
            getMethod.setAccessible(true);
            Object[] objArr = new Object[3];
            objArr[0] = displayId;
            objArr[1] = configures;
            objArr[2] = configures.length;
            // InterpolatedFpsAdjuster reads element 0 of the array after the get call, so callers
            // take results from the array as well as from the returned int.
            result = getMethod.invoke(this.manager, objArr);
            if (result != null) {
                value = ((Integer) result).intValue();
            }
        } catch (Exception e) {
        }
        return value;
    }

    public int setDisplayConfigure(int displayId, int[] configures) {
        Object result;
        int value = -1;
        try {
            Method setMethod = this.managerClass.getDeclaredMethod("setDisplayEnhanceConfigure", new Class[]{Integer.TYPE, int[].class, Integer.TYPE});
            setMethod.setAccessible(true);
            Object[] objArr = new Object[3];
            objArr[0] = displayId;
            objArr[1] = configures;
            objArr[2] = configures.length;
            result = setMethod.invoke(this.manager, objArr);
            if (result != null) {
                value = ((Integer) result).intValue();
            }
        } catch (Exception e) {
        }
        return value;
    }
}
