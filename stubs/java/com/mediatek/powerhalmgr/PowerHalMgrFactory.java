// Stand-in for MediaTek's com.mediatek.powerhalmgr.PowerHalMgrFactory (found by reflection in
// app.shell.MtkPerfHelper): hands out the one PowerHalMgr stand-in.
package com.mediatek.powerhalmgr;

public class PowerHalMgrFactory {
    private static final PowerHalMgrFactory instance = new PowerHalMgrFactory();
    private final PowerHalMgr powerHalMgr = new PowerHalMgr();

    public static PowerHalMgrFactory getInstance() {
        return instance;
    }

    public PowerHalMgr makePowerHalMgr() {
        return powerHalMgr;
    }
}
