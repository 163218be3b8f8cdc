/*
 * Watches a target process for threads that keep appearing in a usage table read from a sysfs
 * file, and hands the confirmed thread ids to ZalriNixManager. startCheck queues a scan after
 * CHECK_INTERVAL. A MSG_CHECK scan that finds candidates stores them in pendingTids and queues
 * MSG_DOUBLE_CHECK, which rescans and keeps only the ids seen both times. A non-empty overlap is
 * registered and checking stops; otherwise the cycle repeats until stopCheck. setConfig must
 * supply a target first, because a null target makes every scan return null.
 */
package app.thread;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;

import app.io.StreamCloser;
import app.reflect.LogUtils;

public class ExceptionThreadChecker implements Handler.Callback {

  private final static int MSG_CHECK = 3000;
  private final static int MSG_DOUBLE_CHECK = 3001;
  /**
   * Delay in milliseconds between a scan and the next queued message, so one confirmation takes at
   * least two intervals.
   */
  private final static long CHECK_INTERVAL = 12000;
  private static final String LOG_TAG = "ExceptionThreadChecker";

  /**
   * Written by startCheck and stopCheck and reread in handleMessage, so a stop keeps an already
   * queued message from rescheduling.
   */
  private volatile boolean checking = false;
  private
  @NonNull
  final Handler handler;
  private CheckTarget config;
  /**
   * Candidates from the previous scan, written and read in handleMessage and intersected with the
   * next scan.
   */
  ArrayList<Integer> pendingTids;

  public ExceptionThreadChecker(Looper looper) {
    handler = new Handler(looper, this);
  }

  /**
   * Returns null for a null target and an empty list if the table can't be read. Otherwise it
   * keeps each tid whose row time is at least startTime, whose pid column matches, whose thread
   * name starts with processName and which isn't excluded; duplicate rows give duplicate tids.
   */
  private static ArrayList<Integer> findExceptThreads(CheckTarget target) {
    if (target == null) return null;
    ArrayList<Integer> exceptTids = new ArrayList<>();
    ArrayList<String> usages = readUsageLines();
    if (usages == null) return exceptTids;

    for (int i = 0; i < usages.size(); i++) {
      // Columns are tab separated: index 1 is the time, 2 the thread name, 6 the tid and 7 the
      // pid. A short or non-numeric row throws out of this method.
      String[] parsedLine = usages.get(i).split("\t");
      int time = Integer.parseInt(parsedLine[1].trim());
      if (time >= target.startTime && target.pid == Integer.parseInt(parsedLine[7].trim())) {
        String threadName = parsedLine[2].trim();
        int exceptTid = Integer.parseInt(parsedLine[6].trim());
        if (threadName != null && threadName.startsWith(target.processName) && !target
          .excludedTids
          .contains(exceptTid)) {
          exceptTids.add(exceptTid);
          LogUtils.logInfo(LOG_TAG, "getZalriNix exceptTids:" + exceptTid);
        }
      }
    }
    return exceptTids;
  }

  /**
   * Returns null when either list is null or empty, which the caller treats as no match; otherwise
   * it keeps list2's order, e.g. [5,7] and [7,9] give [7].
   */
  private ArrayList<Integer> intersect(ArrayList<Integer> list1, ArrayList<Integer> list2) {
    if (list1 == null || list2 == null || list1.size() == 0 || list2.size() == 0) return null;
    ArrayList<Integer> result = new ArrayList<>();
    for (int i = 0; i < list2.size(); i++) {
      if (list1.contains(list2.get(i))) {
        result.add(list2.get(i));
      }
    }
    return result;
  }

  /**
   * Returns every line after three header lines, or null after logging if opening or reading
   * fails; the reader is closed on both paths.
   */
  private static ArrayList<String> readUsageLines() {
    BufferedReader br = null;
    try {
      br = new BufferedReader(new FileReader(new File("/sys/rsc/ktop")));
      // the first three lines are skipped
      String line = br.readLine();
      line = br.readLine();
      line = br.readLine();
      ArrayList<String> lines = new ArrayList<>();
      while ((line = br.readLine()) != null) {
        lines.add(line);
      }
      return lines;
    } catch (Exception e) {
      LogUtils.logError(LOG_TAG, "readUsage error:", e);
    } finally {
      StreamCloser.closeQuietly(br);
    }
    return null;
  }

  public void setConfig(CheckTarget config) { this.config = config; }

  public void startCheck() {
    LogUtils.logInfo(LOG_TAG, "startCheck " + checking);
    // A second start is ignored, so it never queues a second chain of messages.
    if (checking) return;
    this.checking = true;
    handler.sendEmptyMessageDelayed(MSG_CHECK, CHECK_INTERVAL);
  }

  public void stopCheck() {
    LogUtils.logInfo(LOG_TAG, "stopCheck");
    if (!checking) return;
    this.checking = false;
    // Both stages are removed so that neither a pending scan nor a pending confirmation runs after
    // a stop.
    handler.removeMessages(MSG_CHECK);
    handler.removeMessages(MSG_DOUBLE_CHECK);
  }

  @Override
  public boolean handleMessage(Message msg) {
    ArrayList<Integer> newTids;
    switch (msg.what) {
    case MSG_CHECK:
      newTids = findExceptThreads(config);
      LogUtils.logInfo(LOG_TAG, "handleMessage MSG_CHECK:");
      // checking is tested again because stopCheck may have run while this message was queued.
      if (newTids != null && newTids.size() > 0 && checking) {
        pendingTids = newTids;
        handler.sendEmptyMessageDelayed(MSG_DOUBLE_CHECK, CHECK_INTERVAL);
      } else {
        if (checking) handler.sendEmptyMessageDelayed(MSG_CHECK, CHECK_INTERVAL);
      }
      break;
    case MSG_DOUBLE_CHECK:
      LogUtils.logInfo(LOG_TAG, "handleMessage MSG_DOUBLE_CHECK:");
      // The target is read once so that the pid registered below belongs to the same target that
      // was scanned.
      CheckTarget target = config;
      newTids = findExceptThreads(target);
      ArrayList<Integer> validTids = intersect(pendingTids, newTids);
      if (validTids != null && validTids.size() > 0 && target != null && checking) {
        ZalriNixManager.getInstance().registerTids(target.pid, validTids);
        pendingTids = null;
        stopCheck();
      } else {
        if (checking) {
          // The latest scan becomes the baseline, so the next confirmation compares it with a
          // fresh scan.
          pendingTids = newTids;
          handler.sendEmptyMessageDelayed(MSG_CHECK, CHECK_INTERVAL);
        }
      }
      break;
    }
    return true;
  }

  public static class CheckTarget {
    public int pid;
    public int startTime;
    public String processName;
    public ArrayList<Integer> excludedTids;

    public CheckTarget(int pid, int startTime, String processName,
      ArrayList<Integer> excludedTids) {
      this.pid = pid;
      this.startTime = startTime;
      this.processName = processName;
      this.excludedTids = excludedTids;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      CheckTarget that = (CheckTarget) o;

      return pid == that.pid
        && startTime == that.startTime
        && processName.equals(that.processName)
        && excludedTids.equals(that.excludedTids);
    }
  }
}
