/*
 * Provider for IxdaRelManager that supports no package: each of its three operations writes a
 * wtf-level log under one tag and changes no field.
 */
package app.ixdarel;

import java.util.HashSet;
import java.util.Set;

import app.util.LogUtils;

class UnsupportedIxdaRelProvider implements IxdaRelProvider {
   final Set operations;

    /**
     * The holder builds the shared instance lazily; the constructor is public, so callers may
     * still create separate instances.
     */
    private static abstract class Holder{
        private static final UnsupportedIxdaRelProvider INSTANCE = new UnsupportedIxdaRelProvider();
        static UnsupportedIxdaRelProvider getInstance(){
            return INSTANCE;
        }
    }
    public UnsupportedIxdaRelProvider() {
        operations= new HashSet<>();
        init();
    }
    public static UnsupportedIxdaRelProvider getInstance(){
        return Holder.getInstance();
    }

    private void init(){
        LogUtils.logDebug("EcoIxdaRelWrapper","init");
    }

    @Override
    public boolean isSupportIxdaRel(String by){
        // The package name is ignored, so every package is reported as unsupported.
        LogUtils.logWtf("EcoIxdaRelWrapper","isSupportIxdaRel failed unsopport operation");
        return false;
    }
    /**
     * 设置游戏内超级解析度状态（不支持，仅记录日志）
     */
    @Override
    public void requestSwitchState(String packageName,boolean enable){
        LogUtils.logWtf("EcoIxdaRelWrapper","requestSwitchState failed unsopport operation");
    }
    /**
     * 获取游戏内超级解析度状态（不支持，始终返回false）
     */
    @Override
    public boolean getIxdaRelSwitchState(String packageName){
        LogUtils.logWtf("EcoIxdaRelWrapper","getIxdaRelSwitchState failed unsopport operation");
        return false;
    }
}
