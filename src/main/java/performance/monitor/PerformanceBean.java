/*
 * Carries one parsed performance sample for a pid: raw CPU, GPU and frame-rate figures, plus three
 * levels that computeLevels derives from them. The parser writes the public fields directly. copy
 * gives listeners an independent instance, and reset marks every field with -1 after a failed
 * parse.
 */
package performance.monitor;

public class PerformanceBean {
    public int cpuBoundLevel;
    public int cpuLoad;
    public int cpuPerf;
    public int cpuTime;
    public int fpsJankLevel = 0;
    public int gpuBoundLevel;
    public int gpuLoad;
    public int gpuPerf;
    public int gpuTime;
    public float nowFps;
    public int simpleCount;
    public int simplePeriod;
    public int targetFps;

    /**
     * Returns 2 when the frame rate trails the target by 3 or more, 1 for a gap from 1.5 up to 3,
     * and 0 otherwise. Target 60 with 56.5 measured gives a gap of 3.5 and level 2; a rate at or
     * above the target gives 0.
     */
    public static int fpsDiffLevel(int targetFps, float nowFps) {
        float fpsDiff = ((float) targetFps) - nowFps;
        int base = 0;
        if (targetFps > 0) {
            base = fpsDiff < 1.5f ? -1 : Float.compare(fpsDiff, 1.5f) == 0 ? 0 : 1;
        }
        return fpsDiff >= 3.0f ? 2 : (fpsDiff >= 1.5f && fpsDiff < 3.0f) ? 1 : 0;
    }

    public PerformanceBean copy() {
        PerformanceBean o = new PerformanceBean();
        o.cpuTime = this.cpuTime;
        o.cpuLoad = this.cpuLoad;
        o.cpuBoundLevel = this.cpuBoundLevel;
        o.cpuPerf = this.cpuPerf;
        o.gpuTime = this.gpuTime;
        o.gpuLoad = this.gpuLoad;
        o.gpuBoundLevel = this.gpuBoundLevel;
        o.gpuPerf = this.gpuPerf;
        o.simpleCount = this.simpleCount;
        o.targetFps = this.targetFps;
        o.nowFps = this.nowFps;
        o.fpsJankLevel = this.fpsJankLevel;
        o.simplePeriod = this.simplePeriod;
        return o;
    }

    /**
     * Must run after the raw fields are set, since it overwrites the three level fields from them.
     */
    public void computeLevels() {
        this.fpsJankLevel = fpsDiffLevel(this.targetFps, this.nowFps);
        this.cpuBoundLevel = loadLevel(this.cpuLoad);
        this.gpuBoundLevel = loadLevel(this.gpuLoad);
    }

    public void reset() {
        this.simpleCount = -1;
        this.simplePeriod = -1;
        this.targetFps = -1;
        this.nowFps = -1.0f;
        this.fpsJankLevel = -1;
        this.cpuTime = -1;
        this.cpuLoad = -1;
        this.cpuPerf = -1;
        this.cpuBoundLevel = -1;
        this.gpuTime = -1;
        this.gpuLoad = -1;
        this.gpuPerf = -1;
        this.gpuBoundLevel = -1;
    }

    /**
     * Bands: below 30 is 0, 30 to 89 is 1, 90 to 99 is 2, and 100 or more is 3. A load of -1 left
     * by reset gives 0.
     */
    public static int loadLevel(int load) {
        if (load < 30) {
            return 0;
        }
        if (load < 90) {
            return 1;
        }
        if (load < 100) {
            return 2;
        }
        return 3;
    }

    @Override
    public String toString() {
        return "PerformanceBean{simpleCount=" + this.simpleCount + ", simplePeriod=" + this.simplePeriod + ", targetFps=" + this.targetFps + ", nowFps=" + this.nowFps + ", cpuTime=" + this.cpuTime + ", cpuLoad=" + this.cpuLoad + ", cpuPerf=" + this.cpuPerf + ", cpuBoundLevel=" + this.cpuBoundLevel + ", gpuTime=" + this.gpuTime + ", gpuLoad=" + this.gpuLoad + ", gpuPerf=" + this.gpuPerf + ", gpuBoundLevel=" + this.gpuBoundLevel + '}';
    }
}
