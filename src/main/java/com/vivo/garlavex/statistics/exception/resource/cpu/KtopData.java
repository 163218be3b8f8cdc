/*
 * Holds the values read from one line of the ktop readout. KtopUtils.parseKtopLine creates one per
 * line, stores each parsed value through a setter and reads it back through the matching getter
 * into its JSON. The constructor sets every numeric field to -1 except HZ and appfix, and sets
 * percpu_usage, offline, thermal and iso to "0-0". The setters apply different guards, so whether
 * an input overwrites a field depends on which setter is used.
 */
package com.vivo.garlavex.statistics.exception.resource.cpu;

import android.support.annotation.Keep;

import app.device.DeviceInfo;
import app.util.StringUtils;

@Keep
public class KtopData {
    /**
     * Fields are package-private, so code in this package can assign them directly and bypass the
     * setters' checks.
     */
    String from;
    String percpu_usage;
    String offline;
    String thermal;
    String iso;
    String cpuupfail;
    String killer;

    int clust;
    int cpucap;
    int total;
    int user;
    int cpu_usage;
    int sys;
    int hirq;
    int sirq;
    int period;
    int HZ;
    int sched_boost;
    int appfix;

    public KtopData() {
        from = "1999/01/01";
        cpu_usage = -1;
        total = -1;
        user = -1;
        sys = -1;
        hirq = -1;
        sirq = -1;
        period = -1;
        // Defaults to 250 when DeviceInfo.isMtk is set and to 100 otherwise; a parsed HZ value
        // replaces it through setHZ.
        HZ = DeviceInfo.isMtk ? 250 : 100;
        clust = -1;
        percpu_usage = "0-0";
        cpucap = -1;
        offline = "0-0";
        thermal = "0-0";
        iso = "0-0";
        sched_boost = -1;
        cpuupfail = "0 0 0 0";
        // appfix defaults to 0 rather than -1, and killer defaults to null, so neither field
        // starts at -1.
        appfix = 0;
        killer = null;
    }

    public int getAppfix() {
        return appfix;
    }

    public int getHZ() {
        return HZ;
    }

    public String getKiller() {
        return killer;
    }

    public String getOffline() {
        return offline;
    }

    public String getPercpu_usage() {
        return percpu_usage;
    }

    public int getclust() {
        return clust;
    }

    public int getcpu_usage() {
        return cpu_usage;
    }

    public int getcpucap() {
        return cpucap;
    }

    public String getcpuupfail() {
        return cpuupfail;
    }

    public String getfrom() {
        return from;
    }

    public int gethirq() {
        return hirq;
    }

    public String getiso() {
        return iso;
    }

    public int getperiod() {
        return period;
    }

    public int getsched_boost() {
        return sched_boost;
    }

    public int getsirq() {
        return sirq;
    }

    public int getsys() {
        return sys;
    }

    public String getthermal() {
        return thermal;
    }

    public int gettotal() {
        return total;
    }

    public int getuser() {
        return user;
    }

    public void setAppfix(int appfix) {
        this.appfix = appfix;
    }

    public void setHZ(int HZ) {
        this.HZ = HZ;
    }

    public void setKiller(String killer) {
        this.killer = killer;
    }

    /**
     * Empty input, as judged by StringUtils.isEmpty, keeps the previous value. setiso and
     * setthermal follow the same rule.
     */
    public void setOffline(String offline) {
        if (!StringUtils.isEmpty(offline))
            this.offline = offline;
    }

    /**
     * Unlike setOffline, this assigns without a check, so null or empty input replaces the
     * default.
     */
    public void setPercpu_usage(String percpu_usage) {
        this.percpu_usage = percpu_usage;
    }

    public void setclust(int clust) {
        this.clust = clust;
    }

    public void setcpu_usage(int cpu_usage) {
        this.cpu_usage = cpu_usage;
    }

    public void setcpucap(int cpucap) {
        this.cpucap = cpucap;
    }

    public void setcpuupfail(String cpuupfail) {
        // Only null is rejected here; an empty string does replace the four-zero default.
        if (cpuupfail != null)
            this.cpuupfail = cpuupfail;
    }

    public void setfrom(String from) {
        this.from = from;
    }

    public void sethirq(int hirq) {
        this.hirq = hirq;
    }

    public void setiso(String iso) {
        if (!StringUtils.isEmpty(iso))
            this.iso = iso;
    }

    public void setperiod(int period) {
        this.period = period;
    }

    public void setsched_boost(int sched_boost) {
        this.sched_boost = sched_boost;
    }

    public void setsirq(int sirq) {
        this.sirq = sirq;
    }

    public void setsys(int sys) {
        this.sys = sys;
    }

    public void setthermal(String thermal) {
        if (!StringUtils.isEmpty(thermal))
            this.thermal = thermal;
    }

    public void settotal(int total) {
        this.total = total;
    }

    public void setuser(int user) {
        this.user = user;
    }
}
