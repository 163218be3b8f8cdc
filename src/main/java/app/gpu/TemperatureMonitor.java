/*
 * Polls a temperature sysfs file every 10 seconds while at least one listener is registered, and
 * passes changed readings to the listeners. Adding the first listener posts message 0 with a 10 s
 * delay. On the handler's looper that picks a sensor path and starts a chain of message 2 reads,
 * each scheduling the next. Removing the last listener posts message 1, which clears the state and
 * cancels the pending read. The handler-driven start, stop and reads run on one background looper,
 * while listeners are added and removed from any thread under the set's lock.
 */
package app.gpu;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.ArraySet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Iterator;

import app.log.TaggedLog;
import app.thread.BackgroundThread;

public final class TemperatureMonitor {
    //单例
    private static final TemperatureMonitor instance = new TemperatureMonitor();
    //温度监听回调
    private final ArraySet listeners;
    //轮询控制 true为开始轮询
    private boolean running;
    //温度获取线程的handler
    private Handler handler = null;
    /**
     * Set when the primary board path is found; it selects division by 10 instead of 1000 and is
     * cleared only by stopInternal.
     */
    private boolean primaryBoardSensor = false;
    //传感器路径
    private String sensorPath = null;
    //上次温度值
    private double lastTemp = 0.0D;

    //实例化类变量
    private TemperatureMonitor() {
        this.running = false;
        // Guarded by synchronizing on itself; going from empty to one listener starts polling, and
        // going back to empty stops it.
        this.listeners = new ArraySet();
        this.handler = new TemperatureMonitor.TemperatureHandler(BackgroundThread.getNamedLooper("TemperatureHelper"));
    }

    //TemperatureMonitor单例化
    public static TemperatureMonitor getInstance() {
        return instance;
    }

    //将当前温度通知给所有监听者
    private void notifyListeners() {
        // Copying under the lock lets callbacks run without holding it, so a listener can add or
        // remove listeners from its callback.
        ArraySet listenersCopy = new ArraySet();
        synchronized (this.listeners) {
            //添加此时TemperatureMonitor所有含有的监听者
            listenersCopy.addAll(this.listeners);
        }

        //for 所有监听者 onTemperatureChanged by lastTemp
        Iterator iterator = listenersCopy.iterator();

        while (iterator.hasNext()) {
            TemperatureMonitor.TemperatureListener listener = (TemperatureMonitor.TemperatureListener) iterator.next();
            if (listener != null) {
                listener.onTemperatureChanged(this.lastTemp);
            }
        }
    }

    //TemperatureHandler2 1.获取本次温度，2.记录本次温度，3.notify监听者，4.记录handler下次监听
    private void publishTemperature() {
        //得到温度value
        double temperature = this.readTemperature();
        //若本次温度与上次温度不同 notify所有监听者 类变量记录本次温度数据
        if (this.lastTemp != temperature) {
            // lastTemp starts at 0.0, so the first non-zero reading is reported; an unchanged
            // reading is not.
            this.lastTemp = temperature;
            this.notifyListeners();
        }

        //若handler存在 10S后再次执行
        if (this.handler != null) {
            // Clearing pending message 2 first leaves only one read scheduled.
            this.handler.removeMessages(2);
            this.handler.sendEmptyMessageDelayed(2, 10000L);
        }

    }

    //TemperatureHandler0 设置running标志位为true 开始轮询 循环频率为10S
    private void startInternal() {
        //已在轮询则直接返回
        if (this.running) {
            return;
        } else {
            //将类变量running设置为true
            this.running = true;
            //若3个地址中都没有对应的传感器文件 sensorPath为null
            this.sensorPath = this.findSensorPath();
            // With no sensor, running stays true but no read is scheduled, so polling does not
            // begin until a stop resets running and a later start finds a path.
            if (TextUtils.isEmpty(this.sensorPath)) {
                return;
            }
            //得到本次温度，记录本次温度，notify监听者 10S循环
            this.publishTemperature();
        }
    }

    private void stopInternal() {
        if (!this.running) {
            return;
        } else {
            //TemperatureHandler1 重置running lastTemp primaryBoardSensor
            this.running = false;
            this.lastTemp = 0.0D;
            this.primaryBoardSensor = false;
            //移除待执行的轮询消息
            if (this.handler != null) {
                this.handler.removeMessages(2);
            }

        }
    }

    //读取当前传感器温度 取逗号分隔值中的最大值并按传感器类型换算
    public double readTemperature() {
        //获取当前传感器路径
        this.sensorPath = this.findSensorPath();
        // The path is looked up again on every read, so a sensor file that appears or disappears
        // between polls is picked up.
        double temperature;
        if (TextUtils.isEmpty(this.sensorPath)) {
            temperature = 0.0D;
        } else {
            BufferedReader reader = null;

            String line;
            try {
                reader = new BufferedReader(new FileReader(this.sensorPath));
                // Only the first line of the file is read.
                line = reader.readLine();
            } catch (Exception e) {
                TaggedLog.error("TemperatureHelper", "readTemperature: msg=" + e.getMessage());
                line = null;
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception closeException) {
                        TaggedLog.error("TemperatureHelper", "readTemperature: msg=" + closeException.getMessage());
                    }
                }

            }

            // Starting from 0.0 means only positive values can win; zero, negative and unparsable
            // parts are skipped, and if none is positive, found stays false.
            temperature = 0.0D;
            boolean found = false;
            if (!TextUtils.isEmpty(line)) {
                String[] parts = line.split(",");
                if (parts != null && parts.length > 0) {
                    String[] values = parts;
                    int length = parts.length;

                    for (int i = 0; i < length; ++i) {
                        String part = values[i];
                        if (!TextUtils.isEmpty(part)) {
                            try {
                                double value = Double.parseDouble(part);
                                if (value > temperature) {
                                    temperature = value;
                                    found = true;
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
            }

            //主板传感器除以10，其余除以1000
            if (found) {
                // Example: "41000,43500" from a tshell file gives 43500 / 1000 = 43.5, and "385"
                // from the primary board file gives 38.5.
                double result;
                if (this.primaryBoardSensor) {
                    result = temperature / 10.0D;
                } else {
                    result = temperature / 1000.0D;
                }

                return result;
            }
        }

        // Reached with 0.0 when no path exists, the file can't be read, or no positive value was
        // parsed.
        return temperature;
    }

    //查看3个可能的传感器路径是否存在，返回第一个存在的路径，一个都不存在则返回null
    private String findSensorPath() {
        // The paths are checked in order, so the primary board file wins when it exists.
        String[] paths = new String[3];
        paths[0] = "/sys/class/cms_class/primary_board_temp";
        paths[1] = "/sys/class/tshell/tshell_game";
        paths[2] = "/sys/class/tshell/tshell_shell";
        String[] candidates = paths;
        int count = paths.length;

        for (int i = 0; i < count; ++i) {
            String path = candidates[i];
            if (!TextUtils.isEmpty(path) && (new File(path)).exists()) {
                if (path.equals("/sys/class/cms_class/primary_board_temp")) {
                    this.primaryBoardSensor = true;
                }

                return path;
            }
        }

        //若默认文件都不存在 则返回null
        return null;
    }

    //添加TemperatureListener temperatureListener
    public void addListener(TemperatureListener temperatureListener) {
        if (temperatureListener != null) {
            // Polling starts only when the set grows from empty to one; a duplicate add returns
            // false and changes nothing.
            boolean shouldStart = false;
            synchronized (this.listeners) {
                if (this.listeners.add(temperatureListener)) {
                    shouldStart = this.listeners.size() == 1;
                }
            }

            if (shouldStart && this.handler != null) {
                this.handler.removeMessages(0);
                // The first start runs 10 s after the first listener is added.
                this.handler.sendEmptyMessageDelayed(0, 10000L);
            }
        }
    }

    //remove TemperatureListener
    public void removeListener(TemperatureListener temperatureListener) {
        if (temperatureListener != null) {
            boolean shouldStop = false;
            synchronized (this.listeners) {
                if (this.listeners.remove(temperatureListener)) {
                    shouldStop = this.listeners.size() == 0;
                }
            }

            // 最后一个监听者移除且handler不为空时 handler发送消息 stopInternal
            if (shouldStop && this.handler != null) {
                this.handler.removeMessages(1);
                // The stop is sent without delay, and stopInternal then removes the pending read.
                this.handler.sendEmptyMessage(1);
            }

        }
    }

    private final class TemperatureHandler extends Handler {
        //温度获取线程的handler
        private TemperatureHandler(Looper looper) {
            super(looper);
        }

        //0 TemperatureHandler0:设置running标志位，开始轮询
        //1 TemperatureHandler1:设置running标志位，重置lastTemp 停止轮询
        //2 TemperatureHandler2:得到本次温度，记录本次温度，notify监听者，10S循环
        @Override
        public void handleMessage(Message msg) {
            // Codes other than 0, 1 and 2 are ignored.
            int what = msg.what;
            switch (what) {
                case 0:
                    TemperatureMonitor.this.startInternal();
                    break;
                case 1:
                    TemperatureMonitor.this.stopInternal();
                    break;
                case 2:
                    TemperatureMonitor.this.publishTemperature();
            }

        }
    }

    //温度获取接口
    public interface TemperatureListener {
        void onTemperatureChanged(double temperature);
    }

}
