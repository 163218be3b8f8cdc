/*
 * Measures how much a kernel runtime counter grows while certain scenes are open and compares that
 * with the scenes' wall-clock length, showing a toast when the gap is large. Scene events arrive
 * through onSceneChanged. A start scene records the pid's start time and starts a fixed-rate poll
 * that reads the counter and adds each increase into awareDuration. When an end scene closes the
 * last open pid, polling stops and the elapsed seconds for that pid are compared with the total.
 * The toast is posted on the background handler only when logging is on and the package is in the
 * list filled by setAwarePackages.
 */
package app.policy;

import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.Toast;

import com.vivo.garlavex.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import app.BaseApplication;
import app.event.SceneBean;
import app.event.SceneListenerManager;
import app.fileio.FileUtils;
import app.gamesdk.GameSdkLog;
import app.thread.BackgroundThread;
import app.thread.ThreadPools;
import app.util.LogUtils;

/**
 * 统计帧感知调度的运行时长，与场景持续时长相差过大时提示未生效
 */
public class FrameAwareDetecter implements SceneListenerManager.SceneListener {

    private static final String TAG = "FrameAwareDetecter";
    private static final String KERNEL_RUNTIME = "sys/rsc/fas/runtime";
    /**
     * Largest allowed excess of the scene length in seconds over awareDuration; with duration 60
     * and awareDuration 35 the gap of 25 exceeds it.
     */
    private static final long DURATION_ALLOW_LIMIT = 20;
    private static boolean runtimeSupported = new File(KERNEL_RUNTIME).exists();

    /**
     * Holds trimmed package names; setAwarePackages and onSceneChanged both lock on this list
     * itself.
     */
    final ArrayList awarePackages;
    //统计次数
    private int tickCount;
    //累计运行时长
    private long awareDuration = 0;
    /**
     * Counter value from the previous successful poll, used as the base for the next difference.
     */
    private long lastRuntime = 0;
    /**
     * Non-null only while polling is scheduled, so repeated start scenes do not schedule a second
     * poll.
     */
    private ScheduledFuture awareTask;

    //起始计时
    private SparseArray frameStartTimes = new SparseArray();
    /**
     * The toast check is posted here instead of running on the caller's thread.
     */
    private Handler handler = BackgroundThread.getHandler();

    private FrameAwareDetecter(){
        awarePackages = new ArrayList();
    }

    public static FrameAwareDetecter getInstance() {
        return InstanceHolder.getInstance();
    }

    /**
     * Construction waits until the first getInstance call, and JVM class initialization makes it
     * happen once.
     */
    private abstract static class InstanceHolder {
        private static final FrameAwareDetecter instance = new FrameAwareDetecter();
        static FrameAwareDetecter getInstance() {
            return instance;
        }
    }

    /**
     * Runs on the scheduled executor every 4 seconds and parses the first space-separated token of
     * the kernel file as a long. A null read or a parse failure skips the tick entirely, leaving
     * tickCount unchanged.
     */
    private Runnable pollTask = new Runnable(){
        @Override
        public void run() {
            String runtime = FileUtils.readFirstLine(KERNEL_RUNTIME);
            if (runtime != null) {
                try {
                    String [] srt = runtime.split(" ");
                    if (srt.length > 0) {
                        long nowRuntime = Long.valueOf(srt[0]);
                        // The first tick of a run only zeroes the total and keeps its reading as
                        // the base. Example: readings 100, 130 and 175 give awareDuration 75.
                        if (tickCount == 0) {
                            awareDuration = 0;
                        } else {
                            long diff;
                            // A value below the previous one is taken as a counter restart, so
                            // the whole new value is added. Example: last 500, now 30, adds 30.
                            if (nowRuntime >= lastRuntime) {
                                diff = nowRuntime - lastRuntime;
                            }else{//重启置0
                                diff = nowRuntime;
                            }
                            awareDuration += diff;
                        }
                        lastRuntime = nowRuntime;
                    }
                    // Counted only after a successful parse, so a failed first sample leaves the
                    // next good one as the base.
                    tickCount++;
                } catch (Exception e) {
                }
            }
        }
    };

    /**
     * tickCount is reset before scheduling so the run's first reading becomes the base; the zero
     * initial delay takes it at once.
     */
    private void startAwareTask() {
        if(awareTask == null){
            tickCount = 0;
            awareTask = ThreadPools.scheduleExecutor.scheduleAtFixedRate(pollTask,0,4,TimeUnit.SECONDS);
        }
    }

    /**
     * cancel(true) may interrupt a poll in progress; clearing the field lets the next start scene
     * schedule a fresh run.
     */
    private void stopAwareTask() {
        if(awareTask != null && !awareTask.isCancelled()) {
            awareTask.cancel(true);
            awareTask = null;
        }
    }

    @Override
    public void onSceneChanged(final String changedPkg, int pid,SceneBean sceneBean) {
        int flags = sceneBean.getFlags();
        // Events without bit 0x1 in their flags are ignored.
        if((flags & 0x1) == 0){
            return;
        }

        int scene = sceneBean.getScene();
        int eventType;
        // Scenes 1 and 2 open a measurement for the pid, scenes 3 to 5 close it, and any other
        // scene does nothing.
        if(scene == 1 ||  scene == 2){
            eventType = 1;
        }else if(scene == 3 ||
                scene == 4 ||
                scene == 5) {
            eventType = 0;
        }else{
            eventType = -1;
        }

        if(eventType != -1) {
            long now = System.currentTimeMillis();
            if(eventType == 1){
                startAwareTask();
                // A repeated start for the same pid overwrites its earlier start time.
                frameStartTimes.put(pid, now);
            }else {
                try {
                    long start = now;
                    // With no recorded start for this pid, start stays equal to now and duration
                    // becomes 0.
                    if (frameStartTimes.get(pid) != null) {
                        start = (long) frameStartTimes.get(pid);
                        frameStartTimes.remove(pid);
                    }
                    // Whole seconds, truncated: 4999 ms gives 4.
                    final long duration = (now - start) / 1000;
                    // Only the last pid to close stops polling and runs the check. Overlapping
                    // scenes therefore share one polling run, and awareDuration spans all of them
                    // while duration covers only this pid.
                    if(frameStartTimes.size() == 0){
                        stopAwareTask();
                        LogUtils.logDebug(TAG, String.format(Locale.US, "FrameAwareDetecter mAwareDuration=%d,duration=%d", awareDuration, duration));
                        synchronized (awarePackages) {
                            // Unlisted packages return here, after polling has already been
                            // stopped.
                            if (!awarePackages.contains(changedPkg)) return;
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Example: duration 90 and awareDuration 60 differ by 30, which is
                                // above 20, so the toast shows; with awareDuration 75 the
                                // difference is 15 and nothing shows.
                                if (LogUtils.isLogEnabled() && duration - awareDuration > DURATION_ALLOW_LIMIT) {
                                    Toast.makeText(BaseApplication.getContext(), R.string.frameaware_no_work, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }
                } catch (Exception ex) {
                    GameSdkLog.logWarning(ex.getMessage());
                }
            }
        }
    }

    /**
     * A null argument keeps the current list. Otherwise the list is replaced by the '|'-separated
     * items, each trimmed; "a | b" gives "a" and "b".
     */
    public void setAwarePackages(String packages) {
        synchronized (awarePackages) {
            if (packages == null){
                return;
            }
            awarePackages.clear();
            TextUtils.SimpleStringSplitter sss = new TextUtils.SimpleStringSplitter('|');
            sss.setString(packages);
            for (String p : sss) {
                awarePackages.add(p.trim());
            }
        }
    }
}
