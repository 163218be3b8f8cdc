package com.vivo.vcode.config;

import com.vivo.vcode.impl.config.ModuleConfigProvider;
import com.vivo.vcode.interf.config.IModuleConfig;
import com.vivo.vcodecommon.logcat.LogUtil;

import java.util.concurrent.Callable;

/**
 * ModuleConfigUtil submits this task to the thread pool to ask the provider's module config
 * whether moduleId has updated config or is illegal. If the provider returns no config, the task
 * logs an error and answers false.
 */
final class ModuleConfigUtil$1 implements Callable<Boolean> {
    final String moduleId;
    ModuleConfigUtil$1(String moduleId) {
        this.moduleId = moduleId;
    }
    @Override
    public Boolean call() {
        IModuleConfig moduleConfig = ModuleConfigProvider.getModuleConfig();
        if (moduleConfig != null) {
            return moduleConfig.hasUpdatedConfigOrIllegal(moduleId);
        }
        LogUtil.e("ModuleConfigUtil", "moduleConfig null by fatal");
        return false;
    }
}
