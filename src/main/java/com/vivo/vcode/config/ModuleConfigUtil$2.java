package com.vivo.vcode.config;

import com.vivo.vcode.impl.config.ModuleConfigProvider;
import com.vivo.vcode.interf.config.IModuleConfig;
import com.vivo.vcodecommon.logcat.LogUtil;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * ModuleConfigUtil submits this task to the thread pool to fetch the permitted event ids for
 * moduleId from the provider's module config. If the provider returns no config, the task logs an
 * error and returns null.
 */
final class ModuleConfigUtil$2 implements Callable<List<String>> {
    final String moduleId;
    ModuleConfigUtil$2(String moduleId) {
        this.moduleId = moduleId;
    }

    @Override
    public List<String> call() {
        IModuleConfig moduleConfig = ModuleConfigProvider.getModuleConfig();
        if (moduleConfig != null) {
            return moduleConfig.getPermittedEventIds(moduleId);
        }
        LogUtil.e("ModuleConfigUtil", "moduleConfig null by fatal");
        return null;
    }
}
