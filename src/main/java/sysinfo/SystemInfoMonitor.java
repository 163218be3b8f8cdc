/*
 * Debug-only temperature logger. start() posts message 0 on a named background looper, and each
 * handled message appends a timestamped line to a file, then re-posts itself one second later
 * while running is true. stop() clears the flag and drops the pending message. Every entry point
 * first checks DEBUG, so with the property unset nothing is scheduled or written.
 */
package sysinfo;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemProperties;

import app.device.DeviceInfo;
import app.thread.BackgroundThread;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class SystemInfoMonitor {
    /**
     * Read once when the class loads, so a later change to the property has no effect in this
     * process.
     */
    private static final boolean DEBUG =
            SystemProperties.getBoolean("persist.rms.systeminfo.debug", false);
    private static SystemInfoMonitor INSTANCE = new SystemInfoMonitor();
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-HH:mm:ss");
    /**
     * Written by start and stop and read by the handler after each write, which lets stop end the
     * one-second chain even while a message is being handled.
     */
    private volatile boolean running = false;
    private MonitorHandler handler = new MonitorHandler(
            BackgroundThread.getNamedLooper("SystemInfoPreserver"));

    private SystemInfoMonitor() {}

    public static SystemInfoMonitor getInstance() {
        return INSTANCE;
    }

    public void start() {
        if (!DEBUG) {
            return;
        }
        // The guard keeps repeated start calls from queuing a second chain of messages.
        if (!running) {
            running = true;
            handler.sendEmptyMessageDelayed(0, 1 * 1000);
        }
    }

    public void stop() {
        if (!DEBUG) {
            return;
        }
        if (running) {
            running = false;
            handler.removeMessages(0);
        }
    }

    /**
     * 每一秒钟记录一条温度信息到文件 /sdcard/garlavex/temp.txt 中.
     */
    private final class MonitorHandler extends Handler {
        MonitorHandler(Looper thLooper) {
            super(thLooper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                if (!DEBUG) {
                    return;
                }
                String[] shell = DeviceInfo.getShellSensors();
                String strShell = "";
                if (shell != null && shell.length > 0) {
                    for (int i = 0; i < shell.length; i++) {
                        double temp_msm = Double.parseDouble(shell[i]);
                        // Readings of 1000 or more are taken as thousandths, so "36500" becomes
                        // 36.5 while "36.5" stays 36.5.
                        temp_msm = temp_msm >= 1000 ? temp_msm / 1000 : temp_msm;
                        strShell += temp_msm + " ";
                    }
                }
                String temp =
                        String.format(Locale.US, "%s %f %s", dateFormat.format(System.currentTimeMillis()),
                                DeviceInfo.getBoardTemperature(), strShell);
                writeFile("temp.txt", temp);
                if (running) {
                    handler.sendEmptyMessageDelayed(0, 1 * 1000);
                }
            }
        }
    }

    /**
     * Class-level synchronized, so appends from different threads do not interleave. Opens the
     * file in append mode after creating the folder, and prints and swallows any exception, so a
     * failed write never stops the polling loop.
     */
    static synchronized void writeFile(String fileName, String strTemp) {
        try {
            File folder = new File("/sdcard/garlavex");
            if (!folder.exists()) {
                folder.mkdirs();
            }
            String filePath = "/sdcard/garlavex/" + fileName;
            filePath = new StringBuilder(filePath).toString();
            File file = new File(filePath);

            try (FileWriter fw = new FileWriter(file, true);
                    BufferedWriter bw = new BufferedWriter(fw)) {
                bw.write(strTemp + "\n");
                bw.flush();
                bw.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
