/*
 * Frames the byte stream of one connection into JSON objects with findMessageEnd and lets
 * dispatchJson route each numbered key to network statistics, network events or
 * ResourceControlManager. Because LocalSocketServer.run calls handleClient directly, connections
 * are served one at a time on the accept thread, which lets pid and outputStream be plain fields
 * describing the current client. sendKeyValue answers that client and does nothing once the
 * connection has ended.
 */
package socket;

import android.content.Context;
import android.net.LocalSocket;
import android.os.Bundle;

import com.alibaba.fastjson.JSON;

import app.garlavex.ResourceControlManager;
import app.network.NetworkEvents;
import app.network.NetworkStateUtils;
import app.network.NetworkStats;
import app.stream.StreamCloser;
import game.perf.GameSdkLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class NetOptServer extends LocalSocketServer {

    public int pid;
    private ResourceControlManager gameManager;
    private OutputStream outputStream;
    /**
     * Server IP from the latest key "4" message; it is not reset between connections, so a latency
     * report uses the last IP seen from any client.
     */
    private String remoteIp;


    public NetOptServer(Context context, String name, int threadCount) {
        super(context, name, threadCount);
        this.outputStream = null;
        this.remoteIp = "";
        this.gameManager = ResourceControlManager.getInstance();
        GameSdkLog.logInfo("NetOptListen ");
    }


    // Request "1" is answered under key "2"
    private void handleRequest(String str, String str2) {
        // The hashCode test is only a prefilter; equals decides, and any other request value is
        // ignored without a reply.
        if (((str.hashCode() == 49 && str.equals("1")) ? (char) 0 : 65535) == 0) {
            sendKeyValue("2", NetworkStats.queryNetworkInfo(this.context, str2));
        }
    }

    private void dispatchGameStatus(String str, int i, String str2) {
        this.gameManager.sendNetOpt(str, i, str2);
    }

    private void dispatchJson(JSONObject jSONObject, int pid, String str2) {
        try {
            // Keys are tested independently in this order, so one object may carry several; e.g.
            // {"4":..., "2":"35"} stores the new IP before the latency of 35 is reported with it.
            if (jSONObject.has("3")) {
                // Each value is cast to String; a non-string value throws ClassCastException and a
                // non-numeric "2" or "6" throws NumberFormatException, neither of which this catch
                // handles, so they end the connection in handleClient.
                String str3 = (String) jSONObject.get("3");
                GameSdkLog.logInfo("request = " + str3);
                handleRequest(str3, str2);
            }
            if (jSONObject.has("4")) {
                String str4 = (String) jSONObject.get("4");
                com.alibaba.fastjson.JSONObject parseObject = JSON.parseObject(str4);
                // A null result keeps the previous IP while the server info is still updated.
                if (parseObject != null) {
                    this.remoteIp = parseObject.getString("IP");
                }
                NetworkStats.updateServerInfo(this.context, str4);
            }
            if (jSONObject.has("2")) {
                String str5 = (String) jSONObject.get("2");
                int parseInt = Integer.parseInt(str5);
                NetworkStats.reportLatency(this.context, str2, parseInt, this.remoteIp, "network");
                GameSdkLog.logInfo("netLat = " + str5);
            }
            if (jSONObject.has("5")) {
                NetworkStateUtils.updateState((String) jSONObject.get("5"));
            }
            if (jSONObject.has("6")) {
                int parseInt2 = Integer.parseInt((String) jSONObject.get("6"));
                Bundle bundle = new Bundle();
                bundle.putInt("networkSwitch", parseInt2);
                NetworkEvents.dispatch(str2, 1, bundle);
            }
            if (jSONObject.has("7")) {
                String str6 = (String) jSONObject.get("7");
                GameSdkLog.logInfo("gameStatus = " + str6);
                dispatchGameStatus(str6, pid, str2);
            }
            if (jSONObject.has("8")) {
                String str7 = (String) jSONObject.get("8");
                Bundle bundle2 = new Bundle();
                bundle2.putString("networkStateChanged", str7);
                NetworkEvents.dispatch(str2, 2, bundle2);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    void handleClient(int i, int i2, String str, LocalSocket localSocket) {
        this.pid = i;
        GameSdkLog.logInfo("parseJson ");
        try (InputStream inputStream = localSocket.getInputStream();
             ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
            if (inputStream != null) {
                outputStream = localSocket.getOutputStream();
                byte[] bArr = new byte[512];
                while (true) {
                    int read = inputStream.read(bArr);
                    if (read == -1) {
                        break;
                    }
                    // Reads are buffered and each complete JSON object is handled as one message
                    GameSdkLog.logInfo("NetOptListen socket read n= " + read);
                    byteArrayOutputStream.write(bArr, 0, read);
                    byte[] data = byteArrayOutputStream.toByteArray();
                    int start = 0;
                    int end;
                    // Example: data {"2":"40"}{"5" gives end 10, the first 10 bytes are
                    // dispatched, the next scan returns -1, and the 4 leftover bytes are written
                    // back to wait for the next read.
                    while ((end = findMessageEnd(data, start)) != -1) {
                        // Bytes between objects, such as whitespace, stay at the head of the next
                        // message, which JSONObject skips.
                        String str2 = new String(data, start, end - start);
                        start = end;
                        GameSdkLog.logInfo("NetOptListen socket read n string= " + str2);
                        // A message that is not valid JSON throws out of the loop and closes the
                        // connection.
                        dispatchJson(new JSONObject(str2), i, str);
                    }
                    byteArrayOutputStream.reset();
                    byteArrayOutputStream.write(data, start, data.length - start);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            GameSdkLog.logInfo("processClient over ");
            StreamCloser.closeStream(this.outputStream);
            StreamCloser.closeSocket(localSocket);
            // Nulling the stream makes later sendKeyValue calls no-ops until the next client
            // connects.
            this.outputStream = null;
        }
    }

    /**
     * Scans from start tracking brace depth outside string literals, skipping the character after
     * a backslash inside strings, and returns the index just past the brace that brings depth back
     * to zero, or -1 if no object is complete yet. Example: {"a":"}"} ends at 9 because the quoted
     * brace is ignored. A } seen at depth 0 also ends a message at once.
     */
    private static int findMessageEnd(byte[] data, int start) {
        int depth = 0;
        boolean inString = false;
        boolean escape = false;
        for (int k = start; k < data.length; k++) {
            byte b = data[k];
            if (inString) {
                if (escape) {
                    escape = false;
                } else if (b == '\\') {
                    escape = true;
                } else if (b == '"') {
                    inString = false;
                }
            } else if (b == '"') {
                inString = true;
            } else if (b == '{') {
                depth++;
            } else if (b == '}') {
                if (--depth <= 0) {
                    return k + 1;
                }
            }
        }
        return -1;
    }

    /**
     * Called from handleRequest on the accept thread; writes one single-key JSON object with no
     * separator between successive replies.
     */
    public void sendKeyValue(String str, String str2) {
        try {
            GameSdkLog.logInfo("sendInfo mOutputStream  = " + this.outputStream);
            if (this.outputStream != null) {
                JSONObject jSONObject = new JSONObject();
                jSONObject.put(str, str2);
                GameSdkLog.logInfo("sendInfo key  = " + str + ",value = " + str2);
                this.outputStream.write(jSONObject.toString().getBytes());
                this.outputStream.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
