/*
 * Subclasses EasyTransferService, keeping its startup unchanged because onCreate only delegates to
 * super.
 */
package com.vivo.garlavex.modules.easytransfer;

import com.vivo.easytransfer.service.EasyTransferService;

public class OneFileService extends EasyTransferService  {

    @Override
    public void onCreate() {
        super.onCreate();

    }

}
