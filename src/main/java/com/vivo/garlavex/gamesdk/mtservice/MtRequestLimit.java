/*
 * Lazily created singleton holding a fixed request limit of 200. The holder class creates it on
 * the first getInstance call, and the limit is read through a synchronized getter.
 */
package com.vivo.garlavex.gamesdk.mtservice;

class MtRequestLimit {
    private int limit = 200;

    private static abstract class InstanceHolder {
        private static MtRequestLimit instance = new MtRequestLimit();

        static MtRequestLimit get() {
            return instance;
        }
    }

    private MtRequestLimit() {
    }

    public static MtRequestLimit getInstance() {
        return InstanceHolder.get();
    }

    public synchronized int getLimit() {
        return this.limit;
    }
}
