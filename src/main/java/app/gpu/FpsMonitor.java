/*
 * Estimates a smoothed frame-rate figure from frame counts read periodically over binder from
 * SurfaceFlinger. start() takes one sample on the calling thread. Each sample then posts message 2
 * to run again 500 ms later on a background looper, and each interval's frames per second is
 * appended to a shared sample list. Callers poll getSmoothedFps(), which throws the list away on
 * the first skipCount calls and after that maps the variance of the collected samples to a value
 * capped at 1. stop() cancels the pending sample and resets the counters.
 */
package app.gpu;

import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemClock;

import java.util.ArrayList;

import app.log.TaggedLog;
import app.thread.BackgroundThread;

public final class FpsMonitor {
    private static final FpsMonitor instance = new FpsMonitor();
    //采样间隔(毫秒)，同时也是参与计算的最大样本数
    private final int sampleWindow = 500;
    //计算前需要跳过的轮次
    private int skipCount = 6;
    //非快速模式下跳过的轮次
    private final int startSkipFrames = 3;
    /**
     * Upper bound applied with Math.min to the polynomial result in getSmoothedFps.
     */
    private final float maxFps = 1f;
    /**
     * Constant, linear and squared-term coefficients of the polynomial that maps sample variance
     * to the smoothed value.
     */
    private final float intercept = 0.0512f;
    private final float linearCoeff = 0.0212f;
    private final float quadraticCoeff = -1.4335e-5f;
    //是否正在监听
    private volatile boolean running;
    private long startTime = 0L;
    /**
     * Last value computed by getSmoothedFps; it is returned unchanged while skipped calls count
     * down, and stop resets it to 0.
     */
    private float smoothedFps = 0;
    private Handler handler = null;
    private final int surfaceFlingerCode = 110008; // SurfaceFlinger 获取帧计数的事务码
    //前后两次采样的整数差为帧数
    private int rawCount = 0;
    private int previousRawCount = 0;

    /**
     * A value of zero or less means there is no baseline yet, so the next sample only records a
     * reference point.
     */
    private long lastSampleTime = -1;
    private float currentFps = -1.0f;
    /**
     * Static and shared: sampleFps adds on the handler thread while getSmoothedFps reads and
     * clears on the caller's thread, so each add and clear locks this list.
     */
    private static ArrayList<Float> fpsSamples = new ArrayList<>();

    private FpsMonitor() {
        running = false;
        handler = new FpsSampleHandler(BackgroundThread.getNamedLooper("FpsMonitorHelper"));
    }

    public static FpsMonitor getInstance() {
        return instance;
    }

    //样本方差
    private float computeVariance() {
        // The caller must hold the fpsSamples lock. The mean uses at most the first sampleWindow
        // samples, the squared deviations are summed and divided by that count, and the list is
        // cleared, so each call only covers samples gathered since the previous one. Example:
        // samples 58, 60, 62 give mean 60 and variance (4 + 0 + 4) / 3 ≈ 2.67.
        int count = 0;
        float sampleSum = 0;
        float varianceSum = 0;
        for (float sample : fpsSamples) {
            count++;
            sampleSum += sample;
            if (count >= sampleWindow) {
                break;
            }
        }
        //计算样本平均值
        float sampleMean = sampleSum / count;
        //计算方差
        for (float sampleFps : fpsSamples) {
            varianceSum += (sampleFps - sampleMean) * (sampleFps - sampleMean);
        }
        //清空样本
        fpsSamples.clear();
        // With no samples, count stays 0 and this is 0/0, giving NaN, which getSmoothedFps treats
        // as no data.
        return varianceSum / count;
    }

    /**
     * Runs once from start() and then on the handler thread for each message 2.
     */
    private void sampleFps() {
        try {
            //获取SurfaceFlinger binder
            IBinder surfaceFlinger = ServiceManager.checkService("SurfaceFlinger");
            if (surfaceFlinger != null) {
                Parcel reply = Parcel.obtain();
                Parcel request = Parcel.obtain();
                try {
                    request.writeInterfaceToken("android.ui.ISurfaceComposer");
                    surfaceFlinger.transact(surfaceFlingerCode, request, reply, 0);
                    // The first int of the reply is used as a running frame total; only the
                    // difference between two samples matters.
                    rawCount = reply.readInt();
                } finally {
                    reply.recycle();
                    request.recycle();
                }
                //开机以来的毫秒数
                long currentTime = SystemClock.elapsedRealtime();
                long previousSampleTime = lastSampleTime;
                // The first sample after start only stores a time and count as a baseline, since
                // one point gives no rate.
                if (lastSampleTime <= 0) {
                    lastSampleTime = currentTime;
                    previousRawCount = rawCount;
                } else {
                    //计算前后采样的帧差
                    int currentCount = rawCount;
                    //计算出一次的帧数
                    int framesInInterval = currentCount - previousRawCount;
                    //更新lastSampleTime为当前采样时间
                    lastSampleTime = currentTime;
                    //previousRawCount设置为本次采样时的帧绘制总数
                    previousRawCount = currentCount;
                    //计算FPS = 帧数 / 两次采样间隔的秒数
                    currentFps = (framesInInterval) / ((currentTime - previousSampleTime) * 1f / 1000f);
                    // Example: 30 frames counted across 500 ms give 30 / 0.5 = 60 frames per
                    // second.
                    synchronized (fpsSamples) {
                        fpsSamples.add(currentFps);
                    }
                }
            }
        } catch (RemoteException e) {
            TaggedLog.debug("FpsMonitorHelper", "updateFps RemoteException = " + e.getMessage());
        }
        // Removing pending message 2 before posting again leaves one scheduled sample; once
        // running is false the chain ends.
        if (handler != null && running) {
            //移除所有消息为2的信息
            handler.removeMessages(2);
            // 0.5秒后再次采样
            handler.sendEmptyMessageDelayed(2, (long) sampleWindow);
        }
    }

    /**
     * skipCount goes back to 6, so after the next start six getSmoothedFps calls are discarded
     * again.
     */
    public void stop() {
        if (!running) {
            return;
        } else {
            running = false;
            startTime = 0L;
            rawCount = 0;
            skipCount = 6;
            smoothedFps = 0;
            if (handler != null) {
                handler.removeMessages(2);
            }
        }
    }

    /**
     * Returns 0 when not running; each other call uses up the samples gathered since the previous
     * call.
     */
    public float getSmoothedFps() {
        if (!running) {
            return 0f;
        }

        if (skipCount == 0) {
            //获取样本方差
            float variance;
            synchronized (fpsSamples) {
                variance = computeVariance();
            }
            // NaN means no samples arrived since the last call; 0 is returned and smoothedFps
            // keeps its earlier value.
            if (Float.isNaN(variance)) {
                return 0f;
            }
            //smoothedFps = a + b*x + c*x^2，上限为maxFps
            smoothedFps = Math.min(maxFps, (float) (intercept + linearCoeff * variance + quadraticCoeff * Math.pow(variance, 2)));
            // Example: variance 10 gives 0.0512 + 0.212 − 0.00143 ≈ 0.262, which is below the cap
            // of 1.
            return smoothedFps;
        } else {
            synchronized (fpsSamples) {
                fpsSamples.clear();
            }
            // Samples from the skipped calls are dropped, so early intervals do not enter the
            // variance.
            skipCount--;
            return smoothedFps;
        }
    }

    /**
     * true sets the countdown to 6 skipped calls and false to startSkipFrames (3); it takes effect
     * from the next getSmoothedFps call.
     */
    public void setFastSampling(boolean isFastSampling) {
        if (isFastSampling) {
            skipCount = 6;
        } else {
            skipCount = startSkipFrames;
        }
    }

    /**
     * A call while already running does nothing, so only one sampling chain is started.
     */
    public void start() {
        if (running) {
            return;
        } else {
            running = true;
            sampleFps();
        }
    }

    //采样fps Handler
    private final class FpsSampleHandler extends Handler {
        private FpsSampleHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 2) {
                sampleFps();
            }
        }
    }
}
