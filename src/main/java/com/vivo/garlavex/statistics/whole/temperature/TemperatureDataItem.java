/*
 * Holds one temperature session's figures: a truncated integer average, the peak and the per-level
 * counts. merge combines sessions by summing counts, keeping the higher peak and weighting the
 * averages by sample count.
 */
package com.vivo.garlavex.statistics.whole.temperature;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import com.alibaba.fastjson.annotation.JSONField;
import com.vivo.garlavex.statistics.whole.base.DataItem;

import java.util.Arrays;

@Keep
class TemperatureDataItem extends DataItem {
    private int avg;
    /**
     * The sample count is left out of fastjson output, but onAvg and merge need it to weight
     * averages.
     */
    @JSONField(serialize = false)
    private int mCount;
    private int top;
    /**
     * Sized from the collector's level table, so every index that onCount receives fits.
     */
    private int[] countList = new int[TemperatureCollector.TEMPERATURE_LEVELS.length];

    TemperatureDataItem() {
        super("temp");
    }

    public int getAvg() {
        return avg;
    }

    public int[] getCountList() {
        return countList;
    }

    public int getTop() {
        return top;
    }

    @Override
    protected void merge(DataItem dataItem) {
        if (dataItem instanceof TemperatureDataItem) {
            TemperatureDataItem tempItem = (TemperatureDataItem) dataItem;
            mCount += tempItem.mCount;
            if (tempItem.top > top) {
                top = tempItem.top;
            }
            for (int i = 0; i < countList.length; ++i) {
                countList[i] += tempItem.countList[i];
            }
            // mCount 已包含合并进来的样本数，按合并前的样本数加权
            avg = (int) ((avg * (mCount - tempItem.mCount) + tempItem.avg * tempItem.mCount) * 1.0F / mCount);
        }
    }

    void onAvg(int temp) {
        // The old count multiplies before ++mCount divides: avg 40 over 2 samples plus a reading
        // of 43 gives 123 / 3 = 41. The result is truncated toward zero.
        avg = (int) ((avg * mCount + temp) * 1.0F / ++mCount);
    }

    void onCount(int index) {
        ++countList[index];
    }

    void setTop(int top) {
        this.top = top;
    }

    @NonNull
    @Override
    public String toString() {
        return "{ top: " + top +
                ",\n\tavg: " + avg +
                ",\n\tmCount: " + mCount +
                ",\n\tcountList: " + Arrays.toString(countList) + " }";
    }
}
