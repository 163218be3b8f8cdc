/*
 * When the debug system property is on, samples the device temperature and each sensor temperature
 * once a second on a background looper, and appends one timestamped line per sample to temp.txt.
 * start() sets the running flag and posts the first message one second later. Each handled message
 * writes a line and posts the next one while running stays true. stop() clears the flag and
 * removes any pending message. With the property off, start, stop and the handler all return at
 * once.
 */
package sysinfo;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemProperties;

import app.device.DeviceInfo;

import task.BackgroundThread;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class SystemInfoPreserver {
    /**
     * Read once when the class loads, so changing the property later has no effect until the
     * process restarts.
     */
    private static final boolean debug =
            SystemProperties.getBoolean("persist.rms.systeminfo.debug", false);

    private static SystemInfoPreserver instance = new SystemInfoPreserver();

    private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-HH:mm:ss");
    private PreserveHandler handler;
    private volatile boolean running = false;

    private SystemInfoPreserver() {
        handler = new PreserveHandler(BackgroundThread.looperFor("SystemInfoPreserver"));
    }

    public static SystemInfoPreserver getInstance() {
        return instance;
    }

    /**
     * Static and synchronized so that lines from concurrent callers are never interleaved. The
     * directory is created on first use, the file is opened in append mode and a newline is added
     * after the text. Any exception is printed and swallowed, so a failed write loses only that
     * line.
     */
    static synchronized void appendToFile(String fileName, String text) {
        try {
            File dirFile = new File("/sdcard/garlavex");
            if (!dirFile.exists()) {
                dirFile.mkdirs();
            }
            String filePath = "/sdcard/garlavex/" + fileName;
            File file = new File(filePath);
            try (FileWriter fileWriter = new FileWriter(file, true);
                 BufferedWriter textWriter = new BufferedWriter(fileWriter)) {
                textWriter.write(text + '\n');
                textWriter.flush();
                textWriter.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void start() {
        if (!debug) {
            return;
        }
        if (!running) {
            running = true;
            handler.sendEmptyMessageDelayed(0, 1000);
        }
    }

    public void stop() {
        if (!debug) {
            return;
        }
        if (running) {
            running = false;
            handler.removeMessages(0);
        }
    }

    private final class PreserveHandler extends Handler {

        PreserveHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                if (!debug) {
                    return;
                }
                String[] temps = DeviceInfo.getSensorTemps();
                String sensorTempMessg = "";

                if (temps != null && temps.length > 0) {
                    for (int index = 0; index < temps.length; index++) {
                        Double currTemp = Double.parseDouble(temps[index]);
                        // Readings of 1000 or more are divided by 1000, so "45000" becomes 45.0
                        // while "45" stays 45.0.
                        currTemp = (currTemp >= 1000) ? currTemp / 1000 : currTemp;
                        sensorTempMessg = sensorTempMessg + currTemp + " ";
                    }
                }

                // Line layout is the month-day-time stamp, the device temperature with %f (six
                // decimals), then the sensor values, each followed by a space.
                appendToFile("temp.txt", String.format(Locale.US, "%s %f %s",
                        dateFormat.format(System.currentTimeMillis()),
                        DeviceInfo.getTemperature(),
                        sensorTempMessg));
                // The next sample is posted only while running is still true, so a stop() that
                // lands during this message ends the loop.
                if (running) {
                    handler.sendEmptyMessageDelayed(0, 1000);
                }
            }
        }
    }
}
