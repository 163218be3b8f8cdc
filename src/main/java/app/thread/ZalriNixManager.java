/*
 * Stores, per process id, thread ids found by ExceptionThreadChecker and throttles them by writing
 * each id into scheduler control files through SchedController. init must run before any callback,
 * because it creates the checker and the listeners use it without a null check. A scene tag equal
 * to the configured startAction starts checking; stopAction or leaving the foreground stops it.
 * registerTids stores a result and applies the limits at once. The limits are applied again when
 * the user is present and when a process with stored ids comes to the foreground.
 */
package app.thread;

import android.util.SparseArray;

import app.garlavex.ProcessRegistry;
import app.listener.Listeners;
import app.listener.ProcessListener;
import app.listener.UserPresentListener;
import app.perf.SchedController;
import scene.SceneBean;
import scene.SceneListenerManager;
import task.BackgroundThread;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public class ZalriNixManager implements SceneListenerManager.SceneListener, ProcessListener, UserPresentListener {

  private static ZalriNixManager instance = new ZalriNixManager();
  /**
   * Thread ids to restrict, keyed by pid; registerTids replaces a pid's whole list and
   * onProcessStateChanged removes it.
   */
  private final ConcurrentHashMap<Integer, ArrayList<Integer>> tidsByPid = new ConcurrentHashMap<>();
  /**
   * Last scene tag per pid, which lets onForegroundChanged resume checking when the start scene
   * returns to the foreground.
   */
  private final ConcurrentHashMap<Integer, String> namesByPid = new ConcurrentHashMap<>();
  public ConfigHolder config;
  private ExceptionThreadChecker checker;

  public ZalriNixManager() { this.config = new ConfigHolder(); }

  /**
   * Runs three commands for each tid, one for each control file; an empty list runs nothing.
   */
  private void restrictTids(ArrayList<Integer> tids) {
    for (int i = 0; i < tids.size(); i++) {
      SchedController.getInstance().runCommand(
        String.format(Locale.US, "echo %d > /dev/cpuset/background/tasks", tids.get(i)));
      SchedController.getInstance().runCommand(
        String.format(Locale.US, "echo %d > /dev/cpuctl/heatctl/tasks", tids.get(i)));
      SchedController.getInstance().runCommand(
        String.format(Locale.US, "echo  88000060 %d 32 4 > /sys/rsc/svp/cpulimit", tids.get(i)));
    }
  }

  public static ZalriNixManager getInstance() {
    return instance;
  }

  @Override
  public void onUserPresent() {
    // Only pids in the registry's current process list are checked against the stored ids.
    SparseArray<ProcessRegistry.ProcessEntry> processes = ProcessRegistry.getInstance().getProcesses();
    for (int i = 0; i < processes.size(); i++) {
      final int pid = processes.keyAt(i);
      synchronized (this) {
        if (this.tidsByPid.containsKey(pid)) {
          // The task reads the map again when it runs, so a pid removed after posting is skipped.
          BackgroundThread.getHandler().post(new Runnable() {
            @Override
            public void run() {
              ArrayList<Integer> tids = tidsByPid.get(pid);
              if (tids != null) restrictTids(tids);
            }
          });
        }
      }
    }
  }

  @Override
  public void onSceneChanged(String packageName, int pid, SceneBean sceneBean) {
    // Ignored unless flag bit 0x40 is set, the package is the configured app and the scene has a
    // tag.
    if ((sceneBean.getFlags() & 0x40) == 0 || packageName == null) {
      return;
    }
    if (config.current == null || !packageName.equals(config.current.packageName)) {
      return;
    }
    if (sceneBean.getTag() == null) return;
    synchronized (this) {
      namesByPid.put(pid, sceneBean.getTag());
    }
    // A tag can equal both actions, in which case checking starts and then stops at once.
    if (sceneBean.getTag().equals(config.current.startAction)) {
      checker.startCheck();
    }
    if (sceneBean.getTag().equals(config.current.stopAction)) {
      checker.stopCheck();
    }
  }

  @Override
  public void onForegroundChanged(int userId, boolean isForeground, int pid, String packageName) {
    if (isForeground) {
      synchronized (this) {
        ConfigHolder.AppConfig current = config.current;
        // Returning to the start scene resumes checking; any other foreground pid only has its
        // stored ids restricted again.
        if (namesByPid.containsKey(pid) && current != null && namesByPid.get(pid).equals(current.startAction)) {
          checker.startCheck();
        } else {
          if (tidsByPid.containsKey(pid)) {
            // The ids are restricted again 200 ms later on the background thread.
            BackgroundThread.getHandler().postDelayed(new Runnable() {
              @Override
              public void run() {
                ArrayList<Integer> tids = tidsByPid.get(pid);
                if (tids != null) restrictTids(tids);
              }
            }, 200);
          }
        }
      }
    }

    // Any background change of the configured package stops the checker, whatever the pid.
    if (packageName != null && config.current != null && packageName.equals(
      config.current.packageName) && !isForeground) {
      checker.stopCheck();
    }
  }

  public void init() {
    SceneListenerManager.getInstance().registerListener(this);
    Listeners.addWindowListener(this);
    checker = new ExceptionThreadChecker(BackgroundThread.looperFor("ZalriNixChecker"));
  }

  @Override
  public void onProcessStateChanged(int userId, int pid, String packageName) {
    synchronized (this) {
      if (tidsByPid.containsKey(pid)) tidsByPid.remove(pid);
      if (namesByPid.containsKey(pid)) namesByPid.remove(pid);
    }
    // When the tracked pid changes state, the checker also loses its target, so later scans return
    // null until startCheckFor runs again.
    if (config.current != null && pid == config.current.pid) {
      checker.stopCheck();
      checker.setConfig(null);
    }
  }

  public void registerTids(int pid, ArrayList<Integer> tids) {
    synchronized (this) {
      // Both branches leave tids as the stored list for the pid.
      if (!tidsByPid.containsKey(pid)) tidsByPid.put(pid, tids);
      else tidsByPid.replace(pid, tids);
    }
    restrictTids(tids);
  }

  public void startCheckFor(int pid, String packageName, ArrayList<Integer> excludedTids) {
    // Does nothing unless a config is set and packageName matches it.
    if (packageName == null || config.current == null || !packageName.equals(
      config.current.packageName)) {
      return;
    }
    // The target takes the config's userId as startTime and its name as the thread-name prefix.
    ExceptionThreadChecker.CheckTarget target = new ExceptionThreadChecker.CheckTarget(pid,
      config.current.userId, config.current.name, excludedTids);
    checker.setConfig(target);
    // Recording the pid lets onProcessStateChanged recognise that this process has changed state.
    config.current.setPid(pid);
  }

  public class ConfigHolder {

    /**
     * Null until set or after clear; each listener treats null as nothing configured.
     */
    AppConfig current;

    public void clear() {
      current = null;
    }

    public void set(String packageName, int userId, String name, String startAction,
      String stopAction) {
      synchronized (ConfigHolder.class) {
        current = new AppConfig(packageName, userId, name, startAction, stopAction);
      }
    }

    public class AppConfig {

      public String packageName;
      public int userId;
      public String name;
      public String startAction;
      public String stopAction;
      /**
       * Set by startCheckFor; it is left out of equals, so configs with different pids can compare
       * equal.
       */
      public int pid;

      public AppConfig(String packageName, int userId, String name, String startAction,
        String stopAction) {
        this.packageName = packageName;
        this.userId = userId;
        this.name = name;
        this.startAction = startAction;
        this.stopAction = stopAction;
      }

      public void setPid(int pid) {
        this.pid = pid;
      }

      @Override
      public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AppConfig appConfig = (AppConfig) o;
        return packageName.equals(appConfig.packageName)
          && userId == appConfig.userId
          && name.equals(appConfig.name)
          && startAction.equals(appConfig.startAction)
          && stopAction.equals(appConfig.stopAction);
      }
    }
  }
}
