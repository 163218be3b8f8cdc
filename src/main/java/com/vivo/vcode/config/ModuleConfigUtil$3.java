package com.vivo.vcode.config;

import com.vivo.vcode.impl.config.ModuleConfigProvider;
import com.vivo.vcode.interf.config.IModuleConfig;
import com.vivo.vcodecommon.logcat.LogUtil;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * ModuleConfigUtil submits this task to the thread pool to fetch the permitted app list from the
 * provider's module config; it logs an error and returns null when there is none.
 */
final class ModuleConfigUtil$3 implements Callable<List<String>> {
    @Override
    public List<String> call() {
        IModuleConfig moduleConfig = ModuleConfigProvider.getModuleConfig();
        if (moduleConfig != null) {
            return moduleConfig.getPermittedApps();
        }
        LogUtil.e("ModuleConfigUtil", "moduleConfig null by fatal");
        return null;
    }
}
