/*
 * A data item tagged "extra" that holds one string map and serializes as just that map through
 * fastjson; merging leaves it unchanged.
 */
package com.vivo.garlavex.statistics.whole.extra;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import com.alibaba.fastjson.JSON;
import com.vivo.garlavex.statistics.whole.base.DataItem;

import java.util.HashMap;
import java.util.Map;

@Keep
class ExtraDataItem extends DataItem {
    private Map<String, String> mExtras = new HashMap<>();

    ExtraDataItem() {
        super("extra");
    }

    public Map<String, String> getExtras() {
        return mExtras;
    }

    /**
     * A null argument keeps the current map; otherwise the given map is held by reference, not
     * copied.
     */
    void setExtras(Map<String, String> extras) {
        if (extras != null) {
            mExtras = extras;
        }
    }

    @Override
    public String toJSONString() {
        return JSON.toJSONString(mExtras);
    }

    @NonNull
    @Override
    public String toString() {
        return mExtras.toString();
    }

    @Override
    public void merge(DataItem item) {
    }
}
