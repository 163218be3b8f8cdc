/*
 * Holds what each monitor shares: the game's pid, package name, reply stream, current scene
 * starting at "0" and its own PerfStats, while subclasses decode messages in handleMessage.
 */
package app.monitor2;

import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

import stats.PerfStats;

public abstract class MonitorBase {
    public String scene = "0";
    int pid;
    String packageName;
    OutputStream outputStream;
    public PerfStats statData;

    public MonitorBase(int pid, String packageName, OutputStream outputStream) {
        this.pid = pid;
        this.packageName = packageName;
        this.outputStream = outputStream;
        statData = new PerfStats();
    }

    public abstract void handleMessage(JSONObject data) throws JSONException;
}
