/*
 * Holds one battery session's figures, serialized to JSON under the tag battery, and combines
 * sessions through merge.
 */
package com.vivo.garlavex.statistics.whole.battery;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import com.vivo.garlavex.statistics.whole.base.DataItem;

import app.util.SdkChecks;

@Keep
class BatteryDataItem extends DataItem implements SdkChecks {
    private int mStartBttr; // 初始电量值
    private int mEndBttr; // 结束电量的百分比
    private long mChargeTime; // 充电时长
    /**
     * -1 means no charge mode was recorded; merge skips it.
     */
    private int mChargeMode = -1; // 充电方式
    private int mLowPower; // 节能模式
    private int mSpLowPower; // 是否开启了特殊省电
    private static final int LOW_POWER_TRUE = 1;

    BatteryDataItem() {
        super("battery");
    }

    /**
     * 记录充电时长
     *
     * @param time 新增的充电时长（秒）
     */
    public void addChargeTime(long time) {
        // Accumulates, so several charging periods in one session add up in seconds.
        this.mChargeTime += time;
    }

    /**
     * 获取充电方式
     */
    public int getChargeMode() {
        return mChargeMode;
    }

    /**
     * 获取充电时长
     */
    public long getChargeTime() {
        return mChargeTime;
    }

    /**
     * 获取结束电量
     */
    public int getEndBttr() {
        return mEndBttr;
    }

    /**
     * 获取是否开启了省电模式
     */
    public int getLowPower() {
        return mLowPower;
    }

    /**
     * 获取是否开启了特殊省电
     */
    public int getSpLowPower() {
        return mSpLowPower;
    }

    /**
     * 获取起始电量
     */
    public int getStartBttr() {
        return mStartBttr;
    }

    /**
     * Combines a later session into this one: the start level is kept unless it is 0, the end
     * level is taken from other, charge times add, the charge mode is taken unless other's is -1,
     * and both power-save flags stay 1 once either side has 1. E.g. this (start 80, end 70, 60 s)
     * merged with (start 70, end 50, 30 s) gives start 80, end 50, 90 s. Items of other types are
     * ignored.
     */
    @Override
    public void merge(DataItem other) {
        if (other instanceof BatteryDataItem) {
            BatteryDataItem otherItem = (BatteryDataItem) other;
            if (mStartBttr == 0) {
                mStartBttr = otherItem.mStartBttr;
            }
            mEndBttr = otherItem.mEndBttr;
            this.mChargeTime += otherItem.mChargeTime;
            if (-1 != otherItem.mChargeMode) {
                this.mChargeMode = otherItem.mChargeMode;
            }
            if (LOW_POWER_TRUE == otherItem.mLowPower) {
                this.mLowPower = LOW_POWER_TRUE;
            }
            if (LOW_POWER_TRUE == otherItem.mSpLowPower) {
                this.mSpLowPower = LOW_POWER_TRUE;
            }
        }
    }

    /**
     * Holds whatever DeviceInfo.getChargingState returned at stop.
     */
    void setChargeMode(int mode) {
        this.mChargeMode = mode;
    }

    /**
     * 设置结束电量
     */
    public void setEndBttr(int mEndBttr) {
        this.mEndBttr = mEndBttr;
    }

    void setLowPower(int flag) {
        this.mLowPower = flag;
    }

    void setSpLowPower(int flag) {
        this.mSpLowPower = flag;
    }

    /**
     * 设置起始电量
     */
    public void setStartBttr(int mStartBttr) {
        this.mStartBttr = mStartBttr;
    }

    @NonNull
    @Override
    public String toString() {
        return "{ mStartBttr: " + mStartBttr //
                + ",\n" + "\tmEndBttr: " + mEndBttr //
                + ",\n" + "\tmChargeTime: " + mChargeTime //
                + ",\n" + "\tmChargeMode: " + mChargeMode //
                + ",\n" + "\tmSpLowPower: " + mSpLowPower + " }";
    }
}
