/*
 * Local socket server that reads JSON objects from one client at a time and turns each known key
 * into a report or state update for the network and game components, replying on the same socket
 * for requests. Each connection is handled inline on the accept thread: bytes are read until they
 * parse as a complete JSON object, which then goes to handleMessage. Replies go through sendInfo,
 * which writes to the output stream of the connection currently being served.
 */
package socket.server;

import android.content.Context;
import android.net.LocalSocket;
import android.os.Bundle;

import com.alibaba.fastjson.JSON;

import app.fileio.IoUtils;
import app.game.GameSceneManager;
import app.tormero.TormeRoHelper;
import app.tormero.NetFacade;
import app.tormero.WifiGameHelper;
import app.gamesdk.GameSdkLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class NetOptServer extends BaseSocketServer {

    private GameSceneManager gameData = GameSceneManager.getInstance();
    /**
     * Stream of the client being served; onClientConnected sets it and nulls it at the end, so
     * sendInfo writes nothing between connections.
     */
    private OutputStream mOutputStream = null;
    /**
     * Last IP taken from a key "4" payload. Later latency reports reuse it, including those on
     * later connections.
     */
    private String ip = "";
    /**
     * pid of the most recent client, overwritten on each connect.
     */
    public int receiverPid;

    public NetOptServer(Context context, String name, int count) {
        super(context,name,count);
        GameSdkLog.logDebug("NetOptListen ");
    }

    private void dispatchRequest(String data,String packageName) {
        switch (data) {
            // Only the request value "1" is answered, with the network info written under key "2"
            // to the current client; any other value is ignored.
            case "1":
                String netInfo = NetFacade.queryNetInfo(context,packageName);
                sendInfo("2", netInfo);
                break;
            default:
                break;
        }
    }
    private void updateGameStatus(String gameStatus,int pid,String packageName) {
        gameData.sendNetworkEventMessage(gameStatus,pid,packageName);
    }

    /**
     * Keys are checked independently in this fixed order, so one object can trigger several
     * actions. Key "4" is handled before "2", so a message carrying both reports latency with the
     * freshly parsed IP. A value that is not a String throws ClassCastException, which escapes
     * this method and ends the connection in onClientConnected.
     */
    private void handleMessage(JSONObject jsonObject,int pid,String packageName) {
        try {
            if (jsonObject.has("3")) {
                String request = (String) jsonObject.get("3");
                GameSdkLog.logDebug("request = "+request);
                dispatchRequest(request,packageName);
            }

            if (jsonObject.has("4")) {
                String triple = (String) jsonObject.get("4");
                // Parsed with fastjson only to pull out the IP. ip keeps its old value when
                // parsing yields null, and the raw string is reported either way.
                com.alibaba.fastjson.JSONObject json = JSON.parseObject(triple);
                if(json != null) {
                    ip = json.getString("IP");
                }
                NetFacade.reportNetTriple(context,triple);
            }
            if (jsonObject.has("2")) {
                String netLat = (String) jsonObject.get("2");
                // Non-numeric text throws NumberFormatException, which the JSONException catch
                // below does not handle.
                int latency = Integer.parseInt(netLat);
                NetFacade.reportLatency(context,packageName,latency,ip,"network");
                GameSdkLog.logDebug("netLat = " + netLat);
            }

            if (jsonObject.has("5")) {
                String baseId = (String) jsonObject.get("5");
                TormeRoHelper.reportBaseStation(baseId);
            }

            if (jsonObject.has("6")) {
                String state = (String) jsonObject.get("6");
                Bundle bundle = new Bundle();
                // The "6" value is parsed to an int and sent with update type 1, while "8" below
                // passes its string unchanged with type 2.
                bundle.putInt("networkSwitch",Integer.parseInt(state));
                WifiGameHelper.updateGamingState(
                        packageName, 1,bundle);
            }

            if (jsonObject.has("7")) {
                String gameStatus = (String) jsonObject.get("7");
                GameSdkLog.logDebug("gameStatus = "+gameStatus);
                updateGameStatus(gameStatus,pid,packageName);
            }

            if (jsonObject.has("8")) {
                String state = (String) jsonObject.get("8");
                Bundle bundle = new Bundle();
                bundle.putString("networkStateChanged",state);
                WifiGameHelper.updateGamingState(
                        packageName, 2,bundle);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    void onClientConnected(int pid, int uid, String pkgName, LocalSocket client) {
        GameSdkLog.logDebug("parseJson ");
        receiverPid = pid;
        try (InputStream inputStream = client.getInputStream();
             ByteArrayOutputStream baos = new ByteArrayOutputStream()){
            if (inputStream != null) {
                mOutputStream = client.getOutputStream();
                // Reads arrive in chunks of up to 512 bytes, so one message can span several
                // reads.
                byte[] buffer = new byte[512];

                while (true) {
                    int n = inputStream.read(buffer);
                    if (n == -1) {
                        break;
                    }
                    GameSdkLog.logDebug("NetOptListen socket read n= " + n);
                    baos.write(buffer,0,n);
                    // All bytes accumulated so far are decoded again after each read, so a message
                    // split across reads parses once its last chunk arrives.
                    String serverResponse = new String(baos.toByteArray());
                    GameSdkLog.logDebug("NetOptListen socket read n string= " + serverResponse);
                    JSONObject jsonObject;
                    try {
                        jsonObject = new JSONObject(serverResponse);
                    } catch (JSONException e) {
                        // A parse failure counts as an incomplete message unless the text already
                        // ends with a closing brace; then it is malformed and the rethrow ends the
                        // connection. For example, {"2":"3 waits for more bytes, while {"2":}
                        // throws.
                        if (serverResponse.trim().endsWith("}")) {
                            throw e;
                        }
                        continue;
                    }
                    // Cleared only after a successful parse, so the next message starts from an
                    // empty buffer.
                    baos.reset();
                    handleMessage(jsonObject,pid,pkgName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            GameSdkLog.logDebug("processClient over ");
            // The stream is closed and nulled on every exit path, so a later sendInfo does not
            // write to a finished connection.
            IoUtils.closeQuietly(mOutputStream);
            IoUtils.closeQuietly(client);
            mOutputStream = null;
        }
    }

    public void sendInfo (String key, String value) {
        try {
            GameSdkLog.logDebug("sendInfo mOutputStream  = " + mOutputStream);

            if (mOutputStream != null) {
                JSONObject jobj = new JSONObject();
                jobj.put(key, value);
                GameSdkLog.logDebug("sendInfo key  = " + key + ",value = " + value);
                // No delimiter is added, so consecutive replies arrive back to back as
                // concatenated JSON text.
                mOutputStream.write(jobj.toString().getBytes()); //写出数据
                mOutputStream.flush(); //刷新流
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
