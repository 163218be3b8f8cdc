/*
 * Abstract per-process session that stores the pid, package name, output stream and a fresh
 * PerfStats, and leaves each JSON payload to a subclass's onMessage.
 */
package app.game.session;

import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

import perf.metrics.PerfStats;

public abstract class BaseSession
{
    public String packageName;
    public String currentScene = "0";
    int pid;
    OutputStream outputStream;
    public PerfStats perfStats;

    public BaseSession(int pid, String packageName, OutputStream outputStream)
    {
        this.pid = pid;
        this.packageName = packageName;
        this.outputStream = outputStream;
        perfStats = new PerfStats();
    }
    public abstract void onMessage(JSONObject payload) throws JSONException;
}
