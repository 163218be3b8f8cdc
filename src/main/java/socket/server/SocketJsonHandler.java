/*
 * Runnable that serves one game client connection. It reads bytes from the socket, parses them as
 * a JSON array once complete, and passes each object to a session from GameSessionFactory and to
 * two notifier singletons. The session receives the socket's output stream at creation, and
 * sendKeyValue and sendJson write to that same stream. The socket and stream are closed when the
 * client disconnects or reading fails.
 */
package socket.server;

import android.net.LocalSocket;

import com.vivo.garlavex.gamesdk.notify.SdkInfoGetterProxyManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import app.device.DeviceInfo;
import app.fileio.IoUtils;
import app.game.GameInfoNotifier;
import app.game.session.BaseSession;
import app.game.session.GameSessionFactory;
import app.gamesdk.GameSdkLog;
import app.gamesdk.JsonUtils;

public class SocketJsonHandler implements Runnable {

    /**
     * Set when reading starts; before that, both send methods write nothing.
     */
    private OutputStream os = null;
    private int pid;
    private String pkgName;
    private LocalSocket client;
    /**
     * Null until parseSocketJson creates it at the start of reading.
     */
    public BaseSession jsonSink;

    public SocketJsonHandler(int pid, String pkgName, LocalSocket client) {
        this.pid = pid;
        this.pkgName = pkgName;
        this.client = client;
    }

    private void parseSocketJson() {
        GameSdkLog.logDebug("parseJson ");
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            try (InputStream inputStream = client.getInputStream()) {
                if (inputStream != null) {
                    os = client.getOutputStream();
                    byte[] buffer = new byte[1024];

                    // Created before the first read, so the session can write to the client before
                    // any message arrives.
                    jsonSink = GameSessionFactory.create(pid,pkgName,os);

                    while (true) {
                        int n = inputStream.read(buffer);
                        if (n == -1) {
                            break;
                        }
                        try{
                            bos.write(buffer, 0, n);
                            String serverResponse = new String(bos.toByteArray());

                            GameSdkLog.logDebug("gameinfo from " + pkgName + "_"+pid+ " socket string= " + serverResponse);
                            JSONArray jsonArray = JsonUtils.parseJsonArray(serverResponse);
                            // The buffer is cleared when parseJsonArray returned non-null, or when
                            // the text ends with a closing brace even though parsing failed. Such
                            // a message is dropped instead of blocking later input; any other
                            // partial text is kept to be joined with the next read.
                            if (jsonArray != null || serverResponse.trim().endsWith("}")) {
                                bos.reset();
                            }
                            if(jsonArray != null && jsonArray.length() >0){
                                for(int i =0; i < jsonArray.length(); i ++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    jsonSink.onMessage(jsonObject);
                                    GameInfoNotifier.getInstance().notifyConfigChanged(pkgName,pid,jsonObject);
                                    SdkInfoGetterProxyManager.getInstance().dispatchInfo(pid,pkgName,jsonObject);
                                }
                            }
                        }catch(Exception e){
                            // A failure in one read's data is logged and reading continues, unlike
                            // the outer catch, which ends the connection.
                            GameSdkLog.logWarning("parseData  Exception");
                        }
                    }
                }
            }
        } catch (Exception e) {
            GameSdkLog.logWarning("parseJson  Exception");
        } finally {
            IoUtils.closeQuietly(os);
            IoUtils.closeQuietly(client);
        }
    }

    public void sendKeyValue(String key, String value) {
        try {
            if (os != null) {
                GameSdkLog.logDebug("sendInfo key = " + key + ",value = " + value);
                JSONObject jobj = new JSONObject();
                jobj.put(key, value);
                os.write(jobj.toString().getBytes()); //写出数据
                os.flush(); //刷新流
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendJson(JSONObject jsonObject) {
        try {
            // Returns without writing when the name contains either of the first two substrings,
            // or the third while DeviceInfo.isMtk is true, since && binds tighter than ||.
            if(pkgName!=null && (pkgName.contains("com.wanmei.zhuxian")||pkgName.contains("com.netease.l22")
                    ||pkgName.contains("com.tencent.tmgp.NBA") && DeviceInfo.isMtk)) {
                return;
            }
            GameSdkLog.logDebug("sendInfo key = " + jsonObject.toString());
            if (os != null) {
                os.write(jsonObject.toString().getBytes()); //写出数据
                os.flush(); //刷新流
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        // A null socket leaves the run doing nothing; nothing is closed in that case.
        if (client != null) {
            parseSocketJson();
        }
    }
}
