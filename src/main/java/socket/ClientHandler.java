/*
 * Serves one connected game process over a local socket: run reads JSON arrays from the socket and
 * hands each object to a MonitorBase that MonitorFactory creates for this pid and package, while
 * sendKeyValue and sendJson write JSON replies to the same socket. The output stream is the shared
 * state; readAndDispatch sets it before reading and closes it when the peer ends the stream or an
 * error escapes, so the send methods write nothing until the read loop has started.
 */
package socket;

import android.net.LocalSocket;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import app.device.DeviceInfo;
import app.monitor2.MonitorBase;
import app.monitor2.MonitorFactory;
import app.stream.StreamCloser;
import game.perf.GameSdkLog;
import game.perf.JsonArrayParser;

public class ClientHandler implements Runnable {
    public MonitorBase processor;
    private LocalSocket socket;
    private OutputStream outputStream;
    private int pid;
    private String packageName;

    public ClientHandler(int i, String str, LocalSocket socket) {
        this.outputStream = null;
        this.socket = null;
        this.pid = i;
        this.packageName = str;
        this.socket = socket;
    }

    private void readAndDispatch() {
        GameSdkLog.logInfo("parseJson ");
        try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
             InputStream inputStream = this.socket.getInputStream()) {
            if (inputStream != null) {
                byte[] bArr = new byte[512];
                this.outputStream = this.socket.getOutputStream();
                // processor is public and first assigned here, so it stays null until the socket's
                // input stream has been obtained.
                this.processor = MonitorFactory.create(this.pid, this.packageName, this.outputStream);
                while (true) {
                    int read = inputStream.read(bArr);
                    if (read == -1) {
                        break;
                    }
                    // Reads are gathered until they parse or end in a closing brace
                    try {
                        byteArrayOutputStream.write(bArr, 0, read);
                        String str = new String(byteArrayOutputStream.toByteArray());
                        GameSdkLog.logInfo("game socket read n string= " + str);
                        JSONArray jsonModel = JsonArrayParser.toJsonArray(str);
                        // Example: a first read "[{"a":1" neither parses nor ends in } and stays
                        // buffered; the next read "}]" completes the array, which parses and
                        // clears the buffer. Text that ends in } but fails to parse is dropped as
                        // well.
                        if (jsonModel != null || str.trim().endsWith("}")) {
                            byteArrayOutputStream.reset();
                        }
                        if (jsonModel != null && jsonModel.length() > 0) {
                            for (int i = 0; i < jsonModel.length(); i++) {
                                this.processor.handleMessage(jsonModel.getJSONObject(i));
                            }
                        }
                    } catch (Exception unused) {
                        // A failure on one chunk is logged and the loop keeps reading.
                        GameSdkLog.logError("parseData  Exception");
                    }
                }
            }
        } catch (Exception unused2) {
            GameSdkLog.logError("parseJson  Exception");
        } finally {
            StreamCloser.closeStream(this.outputStream);
            StreamCloser.closeSocket(this.socket);
        }
    }

    public void sendKeyValue(String str, String str2) {
        try {
            if (this.outputStream != null) {
                GameSdkLog.logInfo("sendInfo key = " + str + ",value = " + str2);
                JSONObject jSONObject = new JSONObject();
                jSONObject.put(str, str2);
                this.outputStream.write(jSONObject.toString().getBytes());
                this.outputStream.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendJson(JSONObject jSONObject) {
        try {
            // Replies are suppressed for two specific package-name matches, the second only when
            // DeviceInfo.isMediaTek is true; a null package name is never suppressed.
            if (this.packageName == null || !this.packageName.contains("com.wanmei.zhuxian") && (!this.packageName.contains("com.tencent.tmgp.NBA") || !DeviceInfo.isMediaTek)) {
                GameSdkLog.logInfo("sendInfo key = " + jSONObject.toString());
                if (this.outputStream != null) {
                    this.outputStream.write(jSONObject.toString().getBytes());
                    this.outputStream.flush();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        if (this.socket != null) {
            readAndDispatch();
        }
    }
}
