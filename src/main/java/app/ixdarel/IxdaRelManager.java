/*
 * Answers app requests about one feature, identified only by package name, in two ways:
 * handleAppInfo parses an action from the app's JSON and pushes the answer back through
 * NotifyTool, while getPhoneInfo resolves the package from pid and uid and returns the answer as a
 * JSON string. Both paths recognise the actions isSupport and getSwitchState; only handleAppInfo
 * also accepts setSwitchState. Answers are sent as the strings "true" or "false", not as JSON
 * booleans.
 */
package app.ixdarel;

import android.text.TextUtils;

import com.vivo.garlavex.gamesdk.notify.NotifyTool;

import org.json.JSONException;
import org.json.JSONObject;

import app.BaseApplication;
import app.pkg.PackageUtils;
import app.util.LogUtils;

/**
 * Every call goes to the provider, which is fixed to UnsupportedIxdaRelProvider. Queries
 * therefore answer false and setSwitchState only logs.
 */
public class IxdaRelManager {
   private final IxdaRelProvider provider = UnsupportedIxdaRelProvider.getInstance();

    /**
     * The nested holder creates the single instance on first use of getInstance, relying on class
     * initialisation for thread safety.
     */
    private static abstract class Holder{
        private static final IxdaRelManager INSTANCE=new IxdaRelManager();
        static IxdaRelManager getInstance(){
            return INSTANCE;
        }
    }
    public static IxdaRelManager getInstance(){
        return Holder.getInstance();
    }
    public void setSwitchState(String by,boolean state){
        provider.requestSwitchState(by,state);
    }
    /**
     * The inner JSON is serialised to a string and placed under both the "200" and "108" keys,
     * then dispatched to pid with code 16; reportSupport builds the same shape.
     */
    private void reportSwitchState(String packageName,int pid,int uid){
        boolean switchState=getInstance().getSwitchState(packageName,uid,pid);
        String switchStateStr =""+switchState;
        try {
            JSONObject innerJson=new JSONObject();
            innerJson.put("switchState",switchStateStr);
            JSONObject jSONObject=new JSONObject();
            jSONObject.put("200",innerJson.toString());
            jSONObject.put("108",innerJson.toString());
            NotifyTool.dispatchJsonCallback(pid, jSONObject, 16);
        }catch (JSONException e){
            LogUtils.logError("EcoIxdaRelManager","onAppRequestSupport failed",e);
        }
    }
    private void reportSupport(String packageName,int pid,int uid){
        boolean isSupportIxdaRel=getInstance().isSupport(packageName,uid,pid);
        String isSupport =""+isSupportIxdaRel;
        try {
            JSONObject innerJson=new JSONObject();
            innerJson.put("isSupport",isSupport);
            JSONObject jSONObject=new JSONObject();
            jSONObject.put("200",innerJson.toString());
            jSONObject.put("108",innerJson.toString());
            NotifyTool.dispatchJsonCallback(pid, jSONObject, 16);
        } catch (JSONException e) {
            LogUtils.logError("EcoIxdaRelManager","onAppRequestSupport failed",e);
        }
    }
    public void handleAppInfo(int pid,int type,String packageName,String info){
        LogUtils.logDebug("EcoIxdaRelManager","dealWithAppInfo "+packageName+" "+type+" "+pid+" info "+info);
        // Null or empty info is ignored and no reply is sent.
        if (TextUtils.isEmpty(info)){
            return;
        }
        try {
            JSONObject jSONObject=new JSONObject(info);
            // A missing action key throws JSONException, which is logged and produces no reply.
            String action=jSONObject.getString("action");
            if ("isSupport".equals(action)){
                reportSupport(packageName, pid, type);
            }
            if ("getSwitchState".equals(action)){
                reportSwitchState(packageName, pid, type);
            }
            if ("setSwitchState".equals(action) &&
                    jSONObject.has("switchState")){
                // Any switchState value other than exactly "true", including "TRUE", requests
                // false.
                boolean swithState="true".equals(jSONObject.getString("switchState"));
                getInstance().setSwitchState(packageName,swithState);
            }
        }catch (JSONException e){
            LogUtils.logError("EcoIxdaRelManager","dealWithAppInfoFailed",e);
        }
    }
    /**
     * Returns an empty string for empty input, an unknown action or malformed JSON, so callers
     * cannot tell these cases apart.
     */
    private String buildReply(String packageName,int pid,int uid,String msgIn){
        if (TextUtils.isEmpty(msgIn)){
            return "";
        }
        try {
            JSONObject jSONObject=new JSONObject(msgIn);
            String action=jSONObject.getString("action");
            if ("isSupport".equals(action)){
                boolean isSupportIxdaRel=getInstance().isSupport(packageName,pid,uid);
                String isSupport =""+isSupportIxdaRel;
                JSONObject reply=new JSONObject();
                reply.put("isSupport",isSupport);
                return reply.toString();
            }
            if ("getSwitchState".equals(action)){
                boolean switchState=getInstance().getSwitchState(packageName,pid,uid);
                String switchStateStr =""+switchState;
                JSONObject reply=new JSONObject();
                reply.put("switchState",switchStateStr);
                return reply.toString();
            }
        }catch (JSONException e){
            LogUtils.logError("EcoIxdaRelManager","getPhoneInfoForIxdaRel failed",e);
        }
        return "";
    }
    public String getPhoneInfo(int type,int pid,int uid,String msgIn){
        String strPkg= PackageUtils.getPackageNameByUid(BaseApplication.getContext(),pid,uid);
        LogUtils.logDebug("EcoIxdaRelManager",strPkg+" getPhoneInfo type "+ type + " extraInfo "+msgIn);
        // Other types return an empty string without parsing msgIn.
        if (type==200||type==108){
            return buildReply(strPkg,pid,uid,msgIn);
        }
        return "";
    }
    /**
     * pid and uid are not passed to the provider, so the answer depends on the package name alone.
     */
    public boolean getSwitchState(String strPkg, int pid, int uid) {
        return provider.getIxdaRelSwitchState(strPkg);
    }
    public boolean isSupport(String strPkg,int pid,int uid){
        return provider.isSupportIxdaRel(strPkg);
    }
}
