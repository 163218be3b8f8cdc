/*
 * Reaches a display-enhancement manager class by reflection, loading it by name and fetching its
 * singleton once, inside a lazily created singleton of its own. Each public method looks up a
 * manager method taking (int, int[], int), passes the array's length as the third argument, and
 * returns the Integer result. Any failure, including a missing class, a null manager or a null
 * result, is swallowed and reported as -1.
 */
package app.fps;

import android.widget.Toast;

import app.BaseApplication;
import app.debug.DebugFlags;

import java.lang.reflect.Method;

public class VivoDisplayEnhancer {
  /**
   * On failure both fields stay null. Later calls then throw inside their own try blocks and
   * return -1.
   */
  private VivoDisplayEnhancer() {
    try {
      displayClass = Class.forName("vivo.common.AbsVivoDisplayEnhanceManager");
      var getInstance = displayClass.getDeclaredMethod("getInstance");
      getInstance.setAccessible(true);
      managerInstance = getInstance.invoke(null);
    } catch (Exception ignored) {
    }
  }
  /**
   * volatile lets the double-checked locking in getInstance publish a fully built object to other
   * threads.
   */
  private static volatile VivoDisplayEnhancer instance;
  private Class displayClass;
  private Object managerInstance;

  public static VivoDisplayEnhancer getInstance() {
    if (instance == null) {
      synchronized (VivoDisplayEnhancer.class) {
        // The second check under the class lock stops two racing first callers from each creating
        // an instance.
        if (instance == null) {
          instance = new VivoDisplayEnhancer();
        }
      }
    }
    return instance;
  }

  /**
   * The method is looked up again on every call. A null data array throws before the lookup and
   * gives -1.
   */
  public int getDisplayEnhanceConfigure(int type, int[] data) {
    int ret = -1;
    try {
      int length = data.length;
      Method getDisplayEnhanceConfigure =
          displayClass.getDeclaredMethod("getDisplayEnhanceConfigure", int.class, int[].class, int.class);
      getDisplayEnhanceConfigure.setAccessible(true);
      Object obj = getDisplayEnhanceConfigure.invoke(managerInstance, type, data, length);
      if (obj != null) {
        ret = (Integer) obj;
      }
    } catch (Exception e) {
    }
    return ret;
  }

  /**
   * Takes no arguments, and returns -1 when the call fails or yields null.
   */
  public int getStepAllow() {
    int ret = -1;
    try {
      Method getDisplayEnhanceStepAllow =
          displayClass.getDeclaredMethod("getDisplayEnhanceStepAllow");
      getDisplayEnhanceStepAllow.setAccessible(true);
      Object obj = getDisplayEnhanceStepAllow.invoke(managerInstance);
      if (obj != null) {
        ret = (Integer) obj;
      }
    } catch (Exception e) {
    }
    return ret;
  }

  public int setDisplayEnhanceConfigure(int type, int[] data) {
    int ret = -1;
    try {
      int length = data.length;
      // Debug toasts for interpolation (258) and super resolution (9) state changes
      if (DebugFlags.debugToast) {
        if (type == 258 && data != null) {
          if (length == 1 && data[0] == 0) {
            Toast.makeText(BaseApplication.getContext(), "InterpolationStop", Toast.LENGTH_SHORT).show();
          }
          if (length >= 8) {
            Toast.makeText(BaseApplication.getContext(), "InterpolationRun " + data[4] + " to " + data[6], Toast.LENGTH_SHORT).show();
          }
        }

        if (type == 9 && data != null) {
          if (length == 1 && data[0] == 0) {
            Toast.makeText(BaseApplication.getContext(), "IxdaRelStop", Toast.LENGTH_SHORT).show();
          }
          if (length == 1 && data[0] == 1) {
            Toast.makeText(BaseApplication.getContext(), "IxdaRelRun", Toast.LENGTH_SHORT).show();
          }
        }
      }

      Method setDisplayEnhanceConfigure =
          displayClass.getDeclaredMethod("setDisplayEnhanceConfigure", int.class, int[].class, int.class);
      setDisplayEnhanceConfigure.setAccessible(true);
      Object obj = setDisplayEnhanceConfigure.invoke(managerInstance, type, data, length);
      if (obj != null) {
        ret = (Integer) obj;
      }
    } catch (Exception e) {
    }
    return ret;
  }

  /**
   * Same pattern as setDisplayEnhanceConfigure, but with no debug toasts.
   */
  public int setDisplayEnhanceConfigureVGpu(int type, int[] dataNum) {
    int ret = -1;
    try {
      int length = dataNum.length;
      Method setDisplayEnhanceConfigureVGpu =
          displayClass.getDeclaredMethod("setDisplayEnhanceConfigureVGpu", int.class, int[].class, int.class);
      setDisplayEnhanceConfigureVGpu.setAccessible(true);
      Object obj = setDisplayEnhanceConfigureVGpu.invoke(managerInstance, type, dataNum, length);
      if (obj != null) {
        ret = (Integer) obj;
      }
    } catch (Exception e) {
    }
    return ret;
  }

  /**
   * Returns -1 if the manager lacks this method or the call throws.
   */
  public int setMtkMfrcConfigure(int type, int[] data) {
    int ret = -1;
    try {
      int length = data.length;
      Method setMTKMFRCConfigure =
          displayClass.getDeclaredMethod("setMTKMFRCConfigure", int.class, int[].class, int.class);
      setMTKMFRCConfigure.setAccessible(true);
      Object obj = setMTKMFRCConfigure.invoke(managerInstance, type, data, length);
      if (obj != null) {
        ret = (Integer) obj;
      }
    } catch (Exception e) {
    }
    return ret;
  }
}
