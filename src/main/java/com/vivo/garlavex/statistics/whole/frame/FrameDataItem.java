/*
 * A data item tagged "frame" holding an average fps and three int histograms, built from a tracker
 * result or left empty for merging. Merging sums the histograms element by element and blends the
 * fps by each side's frame count.
 */
package com.vivo.garlavex.statistics.whole.frame;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import com.alibaba.fastjson.annotation.JSONField;
import com.vivo.garlavex.common.ArgPack;
import com.vivo.garlavex.statistics.whole.base.DataItem;

import java.util.Arrays;

@Keep
class FrameDataItem extends DataItem {

    private int[] mFrameHgm;
    private int[] mDipsFpsHgm;
    private int mFps;
    private int[] mFpsHgm;

    FrameDataItem() {
        super("frame");
    }

    /**
     * The pack must hold an Integer fps at slot 0 and the frame, fps and dip histograms at slots
     * 1, 2 and 3.
     */
    FrameDataItem(ArgPack argPack) {
        super("frame");
        mFps = (Integer) argPack.get(0);
        mFrameHgm = (int[]) argPack.get(1);
        mFpsHgm = (int[]) argPack.get(2);
        mDipsFpsHgm = (int[]) argPack.get(3);
    }

    public int[] getDipsFpsHgm() {
        return mDipsFpsHgm;
    }

    public int getFps() {
        return mFps;
    }

    public int[] getFpsHgm() {
        return mFpsHgm;
    }

    public int[] getFrameHgm() {
        return mFrameHgm;
    }

    /**
     * Excluded from fastjson output; true only when all three histograms are non-null and
     * non-empty.
     */
    @JSONField(serialize = false)
    public boolean isValid() {
        return mFrameHgm != null && mFrameHgm.length > 0
                && mFpsHgm != null && mFpsHgm.length > 0
                && mDipsFpsHgm != null && mDipsFpsHgm.length > 0;
    }

    @Override
    public void merge(DataItem item) {
        if (item instanceof FrameDataItem) {
            FrameDataItem dataItem = (FrameDataItem) item;
            // An empty item takes zero-filled arrays sized like the incoming ones, so merging into
            // it copies that item; the loops run over this item's lengths.
            if (mFpsHgm == null) {
                mFpsHgm = new int[dataItem.mFpsHgm.length];
            }
            if (mFrameHgm == null) {
                mFrameHgm = new int[dataItem.mFrameHgm.length];
            }
            if (mDipsFpsHgm == null) {
                mDipsFpsHgm = new int[dataItem.mDipsFpsHgm.length];
            }
            for (int i = 0; i < mFpsHgm.length; i++) {
                mFpsHgm[i] += dataItem.mFpsHgm[i];
            }
            // Frame counts are summed before the incoming values are added, so each side is
            // weighted by its own frames; e.g. 30 fps over 100 frames with 60 fps over 50 gives
            // (3000 + 3000) / 150 = 40. The 0.1 added before truncation stops a float result just
            // under a whole number from losing one. If both counts are 0 the quotient is NaN and
            // the cast yields 0.
            float frameCount = 0;
            float dataItemFrameCount = 0;
            for (int i = 0; i < mFrameHgm.length; i++) {
                frameCount += mFrameHgm[i];
                dataItemFrameCount += dataItem.mFrameHgm[i];
                mFrameHgm[i] += dataItem.mFrameHgm[i];
            }
            for (int i = 0; i < mDipsFpsHgm.length; i++) {
                mDipsFpsHgm[i] += dataItem.mDipsFpsHgm[i];
            }
            // fps averaged, weighted by the frame count of each item
            mFps = (int) ((mFps * frameCount + dataItem.mFps * dataItemFrameCount)
                    / (frameCount + dataItemFrameCount) + 0.1f);
        }
    }

    @NonNull
    @Override
    public String toString() {
        return "{ mFps: " + mFps
                + ",\n\tmFrameHgm: " + Arrays.toString(mFrameHgm)
                + ",\n\tmFpsHgm: " + Arrays.toString(mFpsHgm)
                + ",\n\tmDipsFpsHgm: " + Arrays.toString(mDipsFpsHgm) + " }";
    }
}
