/*
 * Applies one policy group's commands when a policy type is entered or left, taking from each list
 * only the items whose when flag matches the direction. Process commands are formatted, optionally
 * with a pid looked up by name, and run through RscBooster. Fd commands are written to a file, a
 * system property or through echoToFile, depending on their type. Settings go to the secure,
 * system or global table. Two shared lists of types act as reference sets, so a switch-off write
 * for the rsc load file or the frame sched file is skipped while another type still holds it on.
 */
package app.policy;

import com.vivo.garlavex.modules.sched.config.GameMultiWinConfigBean.Configs.PolicyDefine.PolicyGroup;

import java.util.ArrayList;
import java.util.Locale;

import app.BaseApplication;
import app.fileio.FileUtils;
import app.gamesdk.ProcessUtils;
import app.shell.RscBooster;
import app.util.LogUtils;

public class PolicyGroupManager {
    private static final String TAG = "PolicyGroupManager";
    private static volatile PolicyGroupManager instance = new PolicyGroupManager();

    /**
     * Types that wrote "1" to the rsc load file and have not yet written "0"; used under its own
     * monitor.
     */
    private final ArrayList rscLoadList = new ArrayList();
    /**
     * Types that wrote "888" to the frame sched file and have not yet written "777"; used under
     * its own monitor.
     */
    private final ArrayList frameSchedList = new ArrayList();

    private PolicyGroupManager(){
    }

    public static PolicyGroupManager getInstance() {
        return instance;
    }

    /**
     * Adds on "888" without duplicates and removes on "777"; other values leave the list
     * unchanged. Callers hold the list's monitor.
     */
    private void updateFrameSchedList(String type, String val) {
        if("888".equals(val)){
            if(!frameSchedList.contains(type)){
                frameSchedList.add(type);
            }
        }else if("777".equals(val)){
            if(frameSchedList.contains(type)){
                frameSchedList.remove(type);
            }
        }
    }

    /**
     * Same bookkeeping for the rsc load list, adding on "1" and removing on "0".
     */
    private void updateRscLoadList(String type, String val) {
        if("1".equals(val)){
            if(!rscLoadList.contains(type)){
                rscLoadList.add(type);
            }
        }else if("0".equals(val)){
            if(rscLoadList.contains(type)){
                rscLoadList.remove(type);
            }
        }
    }

    /**
     * 处理当前策略组合配置
     * @param type 策略类型
     * @param policyGroup 策略组合
     * @param isEnter true-进入 false-退出
     * @param typePid 当前进程
     */
    public void applyPolicyGroup(String type, PolicyGroup policyGroup,
                                 boolean isEnter, int typePid){
        // Logging happens before the null check, so a null group is still logged.
        LogUtils.logDebug(TAG, "handlePolicyGroup type " + type + " typePid "
                + typePid + " status " + isEnter + " policyGroup " + policyGroup);
        String value = null;
        if(policyGroup == null){
            return;
        }

        // With pname "null" the command is "cmd output"; otherwise the pid from getPidByName goes
        // between, as in "cmd 1234 output".
        ArrayList<PolicyGroup.ProcessCmd> processCmdList = policyGroup.processcmd;
        if(processCmdList != null){
            for (PolicyGroup.ProcessCmd processCmd : processCmdList) {
                if (isEnter == processCmd.when) {
                    if ("null".equals(processCmd.pname)) {
                        value = String.format(Locale.US, "%s %s", processCmd.cmd, processCmd.output);
                        LogUtils.logDebug(TAG, "writeProcessCmd " + value);
                        RscBooster.getInstance().runCommand(value);
                    } else {
                        value = String.format(Locale.US, "%s %d %s", processCmd.cmd,
                                ProcessUtils.getPidByName(processCmd.pname), processCmd.output);
                        LogUtils.logDebug(TAG, "writeProcessCmd " + value);
                        RscBooster.getInstance().runCommand(value);
                    }
                }
            }
        }

        ArrayList<PolicyGroup.FdCmd> fdCmdList = policyGroup.fdcmd;
        if(fdCmdList != null){
            for (PolicyGroup.FdCmd fdCmd : fdCmdList) {
                if (isEnter == fdCmd.when) {
                    String fd = fdCmd.fd;
                    String fdType = fdCmd.type;
                    // The type is recorded first, then a "0" write is skipped while any type
                    // remains. Example: A and B both wrote "1"; A leaving with "0" leaves B, so
                    // nothing is written, and B leaving empties the list so its "0" goes through.
                    if("/proc/sys/walt/rsc_load_enable".equals(fd)){
                        synchronized (rscLoadList) {
                            updateRscLoadList(type, fdCmd.fvalue);
                            if("0".equals(fdCmd.fvalue) && rscLoadList.size() > 0){
                                continue;
                            }
                        }
                    }
                    // Same reference counting for the frame sched file, applied only to "777" and
                    // "888"; other values for that file are written directly.
                    if("/sys/rsc/fas/frame_sched".equals(fd) &&
                            ("777".equals(fdCmd.fvalue) ||
                                    "888".equals(fdCmd.fvalue))){
                        synchronized (frameSchedList) {
                            updateFrameSchedList(type, fdCmd.fvalue);
                            if("777".equals(fdCmd.fvalue) && frameSchedList.size() > 0){
                                continue;
                            }
                        }
                    }
                    // "null" means no pid, and this format puts two spaces between the values.
                    // "tag" uses the caller's typePid, and any other name is resolved with
                    // getPidByName.
                    if ("null".equals(fdCmd.pname)) {
                        value = String.format(Locale.US, "%s  %s", fdCmd.fvalue, fdCmd.svalue);
                    } else if ("tag".equals(fdCmd.pname)) {
                        value = String.format(Locale.US, "%s %d %s",
                                fdCmd.fvalue, typePid, fdCmd.svalue);
                    } else {
                        value = String.format(Locale.US, "%s %d %s", fdCmd.fvalue,
                                ProcessUtils.getPidByName(fdCmd.pname), fdCmd.svalue);
                    }
                    LogUtils.logDebug(TAG, "writeFdCmd " + value);
                    // "f" writes the file directly, "v" treats fd as a system property name, and
                    // any other type goes through echoToFile.
                    if ("f".equals(fdType)) {
                        FileUtils.writeFile(fd, value);
                    } else if ("v".equals(fdType)) {
                        RscBooster.getInstance().writeSysProp(fd, value);
                    } else {
                        RscBooster.getInstance().echoToFile(fd, value);
                    }
                }
            }
        }

        ArrayList<PolicyGroup.Setting> settingList = policyGroup.setting;
        if(settingList != null){
            for (PolicyGroup.Setting setting : settingList) {
                if (isEnter == setting.when) {
                    String m_type = setting.type;
                    // Types other than secure, system and global fall through without writing.
                    switch (m_type) {
                        case "secure":
                            BaseApplication.putSecureString(setting.name, setting.value);
                            break;
                        case "system":
                            BaseApplication.putSystemString(setting.name, setting.value);
                            break;
                        case "global":
                            BaseApplication.putGlobalString(setting.name, setting.value);
                            break;
                    }
                }
            }
        }
    }
}
