/*
 * Tracks which packages are in freeform windows, using events gathered by GarlaVexServer under the
 * key freefoorm, and answers whether a package should show or hide. register must be called before
 * any onGather arrives. Each event updates two sets under one lock: freeform packages and active
 * packages. The event then recomputes freeformActive and, when anything changed, posts a
 * notification on the named freeform handler. canShow, shouldHide and isFreeform read the same
 * sets under that lock, and setPackageList stores per-type lists that shouldHide consults.
 */
package freeform;

import app.gamelist.CommonGameManager;
import app.thread.BackgroundThread;
import app.util.LogUtils;
import com.vivo.garlavex.common.ArgPack;
import com.vivo.garlavex.core.service.GarlaVexServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class FreeformStatusManager implements GarlaVexServer.GatherListener {
  private static FreeformStatusManager instance = new FreeformStatusManager();
  private final ArrayList listeners = new ArrayList();
  int count = 0;
  /**
   * True while freeformPkgs is non-empty; the end of each onGather brings it back in step with the
   * set.
   */
  boolean freeformActive = false;
  private Set freeformPkgs = new HashSet();
  private Set activePkgs = new HashSet();
  private final Object lock = new Object();
  private HashMap packageLists = new HashMap();

  private FreeformStatusManager() {
  }

  public static FreeformStatusManager getInstance() {
    return instance;
  }

  private void notifyListeners(final boolean active) {
    synchronized (this.lock) {
      if (!this.listeners.isEmpty()) {
        Iterator iterator = this.listeners.iterator();

        while (iterator.hasNext()) {
          FreeformListener listener = (FreeformListener) iterator.next();
          listener.onFreeformChanged(active);
        }
      } else {
        LogUtils.logDebug("FreeformStatusManager", "No scene listener.");
      }

    }
  }

  private void postNotify(final boolean active) {
    BackgroundThread.getNamedHandler("freeform").post(() -> {
      this.notifyListeners(active);
    });
  }

  @Override
  public void onGather(String what, ArgPack args) {
    // Expects a package name, a display name and an integer change type. Shorter packs are
    // ignored, and a third argument that is not an Integer throws ClassCastException.
    if ("freefoorm".equals(what) && args.size() >= 3) {
      String pkg = (String) args.get(0);
      String displayName = (String) args.get(1);
      int changeType = ((Integer) args.get(2)).intValue();
      LogUtils.logDebug("FreeformStatusManager", args.toString());
      boolean changed = false;
      // Types 0 and 3 add the package to both sets, and 1 and 2 remove it from both. Types 4 and 5
      // touch only the active set and always notify. Other values change nothing but still reach
      // the recompute below.
      switch (changeType) {
        case 0:
        case 3:
          synchronized (this.lock) {
            this.freeformPkgs.add(pkg);
            this.activePkgs.add(pkg);
          }
          break;
        case 1:
        case 2:
          synchronized (this.lock) {
            this.freeformPkgs.remove(pkg);
            this.activePkgs.remove(pkg);
          }
          break;
        case 4:
          synchronized (this.lock) {
            this.activePkgs.add(pkg);
          }
          changed = true;
          break;
        case 5:
          synchronized (this.lock) {
            this.activePkgs.remove(pkg);
          }
          changed = true;
          break;
        default:
          break;
      }

      synchronized (this.lock) {
        // The freeform state flips when the package set becomes empty or non-empty.
        if (this.freeformActive == this.freeformPkgs.isEmpty()) {
          // Example: with the flag false and one package present, false == false holds, so the
          // flag becomes true and listeners are told; with the flag already true the test fails
          // and nothing posts from here.
          this.freeformActive = !this.freeformPkgs.isEmpty();
          changed = true;
        }
      }

      if (changed) {
        this.postNotify(this.freeformActive);
      }

    }
  }

  public boolean isFreeformActive() {
    return this.freeformActive;
  }

  public void register() {
    GarlaVexServer.getInstance().addListener("freefoorm", this);
  }

  public boolean canShow(String packageName) {
    synchronized (this.lock) {
      // A package shows if it is both freeform and active, or if it is not freeform and no package
      // is active. Example: freeform {a} and active {a} show a but not b, because the active set
      // is non-empty.
      return this.freeformPkgs.contains(packageName) && this.activePkgs.contains(packageName) ? true : !this.freeformPkgs.contains(packageName) && this.activePkgs.size() <= 0;
    }
  }

  public boolean shouldHide(String packageName) {
    synchronized (this.lock) {
      // More than one freeform package hides every package. A single freeform package that is a
      // game hides every other package.
      if (this.freeformPkgs.size() > 1) {
        return true;
      } else if (this.freeformPkgs.size() == 1 && !this.freeformPkgs.contains(packageName) && CommonGameManager.getInstance().isGamePackage((String) this.freeformPkgs.iterator().next())) {
        return true;
      } else {
        // Otherwise the list stored under type 8 decides: hide if it holds any package besides
        // this one. Example: [a, b] hides a (2 > 1); [a] does not hide a (1 > 1 is false) but
        // hides c (1 > 0).
        List list = (List) this.packageLists.get(Integer.valueOf(8));
        if (list != null) {
          int actual = list.contains(packageName) ? 1 : 0;
          return list.size() > actual;
        } else {
          return false;
        }
      }
    }
  }

  public boolean isFreeform(String packageName) {
    synchronized (this.lock) {
      return this.freeformPkgs.contains(packageName);
    }
  }

  public void setPackageList(int type, List packageList) {
    synchronized (this.lock) {
      this.packageLists.put(Integer.valueOf(type), packageList);
    }

    // Any list update re-posts true while freeform is active; nothing posts while inactive.
    boolean active = this.freeformActive;
    if (active) {
      this.postNotify(active);
    }

  }

  public void addListener(FreeformListener listener) {
    synchronized (this.lock) {
      // Duplicates are logged and skipped. Listeners are called in insertion order.
      if (!this.listeners.contains(listener)) {
        this.listeners.add(listener);
      } else {
        LogUtils.logWarn("FreeformStatusManager", "This listener has existed.");
      }

    }
  }

  public interface FreeformListener {
    void onFreeformChanged(boolean active);
  }
}
