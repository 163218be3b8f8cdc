/*
 * Holds one thread's id, name, jiffy duration and a load that can be merged with further samples
 * as a mean weighted by sample counts.
 */
package cpu.monitor;

import android.support.annotation.NonNull;

import java.util.Comparator;

import app.reflect.FormatUtils;

/**
 * As a Comparator it orders by load, highest first. The instance it is called on plays no part in
 * the comparison.
 */
public class ThreadLoad implements Comparator<ThreadLoad> {
    public int tid;
    public String name;
    public long duration;
    // calculated times
    public int times;
    public float load;

    public ThreadLoad(int tid, String name) {
        this.tid = tid;
        this.name = name;
        times = 1;
    }

    public ThreadLoad(int tid, String name, float load) {
        this.tid = tid;
        this.name = name;
        times = 1;
        // The load is stored as returned by FormatUtils.roundFloat with precision argument 4, and
        // addSample rounds the same way.
        this.load = FormatUtils.roundFloat(load, 4);
    }

    @Override
    public int compare(ThreadLoad o1, ThreadLoad o2) {
        return Float.compare(o2.load, o1.load);
    }

    public String getKey() {
        return this.tid + "_" + this.name;
    }

    /**
     * Weighted mean: times 2 at load 0.5 plus one sample of 0.2 gives (1.0 + 0.2) / 3 = 0.4 and
     * times 3. A non-positive combined count leaves the object unchanged.
     */
    public void addSample(float sampleLoad, int sampleTimes) {
        int newTimes = this.times + sampleTimes;
        if (newTimes <= 0) {
            return;
        }
        this.load = ((this.times * this.load) + (sampleLoad * sampleTimes)) / newTimes;
        this.load = FormatUtils.roundFloat(this.load, 4);
        this.times = newTimes;
    }

    @Override
    @NonNull
    public String toString() {
        return "{tid=" + tid + ", name='" + name + '\'' + ", duration=" + duration + ", times=" + times + ", load=" + load + '}';
    }


}
