/*
 * Simple record of one process: package name, pid, user id, tid, foreground flag, a level and a
 * SocketJsonHandler reference, each with a getter and setter and no checks on the values stored.
 */
package perf.metrics;

import socket.server.SocketJsonHandler;

public class ProcessInfo {

    private int level;
    private SocketJsonHandler record;
    private boolean foreground;
    private String packageName;
    private int pid;
    private int userId;
    private int tid;

    public ProcessInfo() {
        // level starts at -1 rather than 0; pid, userId and tid start at 0, foreground at false
        // and record and packageName at null.
        level = -1;
    }

    public int getLevel() {
        return level;
    }

    public SocketJsonHandler getRecord() {
        return record;
    }

    public boolean isForeground() {
        return foreground;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getPid() {
        return pid;
    }

    public int getUserId() {
        return userId;
    }

    public int getTid() {
        return tid;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setRecord(SocketJsonHandler record) {
        this.record = record;
    }

    public void setForeground(boolean foreground) {
        this.foreground = foreground;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setTid(int tid) {
        this.tid = tid;
    }
}
