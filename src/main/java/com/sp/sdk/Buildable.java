/*
 * Abstract base for a component set up per application: subclasses run setup in doInit, report
 * whether setup runs asynchronously, and set isInited.
 */
package com.sp.sdk;

import android.app.Application;

public abstract class Buildable {
    protected volatile boolean isInited;

    public boolean isInited(){
        return isInited;
    }

    public abstract int doInit(boolean init, Application app);
    public abstract boolean needInitAsync();
}
