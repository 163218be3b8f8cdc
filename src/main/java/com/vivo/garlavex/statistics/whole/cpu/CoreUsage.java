/*
 * Per-core tally: scope counts samples per load bucket and load holds their average; cores indexed
 * below CpuItem.BIG_CORE_MARK get SMALL_CPU_SCOPE's bucket count, others BIG_CPU_SCOPE's.
 */
package com.vivo.garlavex.statistics.whole.cpu;

import android.support.annotation.NonNull;

import java.util.Arrays;

class CoreUsage {
    final int[] scope;
    float load;

    CoreUsage(int index) {
        if (index < CpuItem.BIG_CORE_MARK) {
            scope = new int[CpuItem.SMALL_CPU_SCOPE.length];
        } else {
            scope = new int[CpuItem.BIG_CPU_SCOPE.length];
        }
    }

    @NonNull
    @Override
    public String toString() {
        return "{" +
                "scope=" + Arrays.toString(scope) +
                ", load=" + load + "}";
    }
}
