package com.vivo.garlavex.statistics.whole.base;

import android.support.annotation.Keep;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;

/**
 * Serialized by fastjson through its getters and fields. The tag is excluded, so the JSON string
 * holds only the subclass data.
 */
@Keep
public abstract class DataItem {
    // JSONField.serialize is set to false, otherwise the item will be part of JSON string
    @JSONField(serialize = false)
    private final String mTag;

    public DataItem(String tag) {
        mTag = tag;
    }

    /**
     * Getters are serialized too, so the getter must be excluded as well as the field.
     */
    @JSONField(serialize = false)
    public String getTag() {
        return mTag;
    }

    public String toJSONString() {
        return JSON.toJSONString(this);
    }

    /**
     * Merges other {@link DataItem} into this one.
     *
     * @param other the other {@link DataItem} to be merged
     */
    protected abstract void merge(DataItem other);
}
