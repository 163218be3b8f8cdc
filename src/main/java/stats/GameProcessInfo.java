/*
 * Plain mutable holder that pairs a package, uid, pid number, thread count and visibility flag
 * with a ClientHandler. The setters store values without any checks.
 */
package stats;

import socket.ClientHandler;

/**
 * Plain holder of process-related values.
 */
public class GameProcessInfo {

    /**
     * Starts at -1 rather than 0, so an unset slot differs from slot 0. The other fields start at
     * Java defaults (null, 0 or false) until set.
     */
    private int slot = -1;
    private ClientHandler limiter;
    private boolean visible;
    private String packageName;
    private int uid;
    private int pidNum;
    private int threadCount;

    // Getters

    public int getSlot() {
        return slot;
    }

    public ClientHandler getLimiter() {
        return limiter;
    }

    public boolean isVisible() {
        return visible;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getUid() {
        return uid;
    }

    public int getPidNum() {
        return pidNum;
    }

    public int getThreadCount() {
        return threadCount;
    }

    // Setters

    public void setSlot(int slot) {
        this.slot = slot;
    }

    public void setLimiter(ClientHandler limiter) {
        this.limiter = limiter;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public void setPidNum(int pidNum) {
        this.pidNum = pidNum;
    }

    public void setThreadCount(int threadCount) {
        this.threadCount = threadCount;
    }
}
