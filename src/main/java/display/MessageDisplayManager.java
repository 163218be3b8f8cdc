/*
 * Keeps one binder connection to a display service in another package and relays numbered display
 * messages to it. init triggers bindService; DisplayConnection stores or clears the
 * IMessageDisplayer proxy, and on disconnect posts message 0 to DisplayHandler, which calls
 * bindService again after a delay. The proxy field is the shared state, read and written only
 * while holding lock, so sendDisplay either sees a live proxy or drops the message with a debug
 * log.
 */
package display;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import com.vivo.core.interfaces.messagecore.IDisplayCallback;
import com.vivo.core.interfaces.messagecore.IMessageDisplayer;

import app.BaseApplication;
import app.util.LogUtils;

/**
 * Singleton that forwards display requests to a bound remote service. init starts binding.
 */
public class MessageDisplayManager {

    private static MessageDisplayManager instance = new MessageDisplayManager();
    private final byte[] lock = new byte[0];

    private IMessageDisplayer displayer;
    private DisplayConnection connection = new DisplayConnection();

    /**
     * Handler() with no looper argument binds to the looper of the thread that creates the
     * singleton, which is the thread that first loads this class; rebinds run there.
     */
    private Handler handler = new DisplayHandler();
    private int retryCount;

    private MessageDisplayManager() {
    }

    public void init() {
        bindService();
    }


    private void bindService() {
        synchronized (lock) {
            if (displayer != null) {
                // A live proxy means no new bind request is made.
                return;
            }
        }

        String str = "com.vivo.abe.action.MESSAGE_DISPLAY_SERVICE";
        Intent intent = new Intent(str);
        intent.setPackage("com.vivo.abe");
        BaseApplication.bindService(intent, connection);
    }


    public static MessageDisplayManager getInstance() {
        return instance;
    }

    public void sendDisplay(int displayId, DisplayMessage message, IDisplayCallback.Stub callback) {
        LogUtils.logDebug("gamesdk", "send displayId=" + displayId);
        synchronized (lock) {
            if (displayer != null) {
                try {
                    // The remote call runs while holding lock, so a concurrent disconnect waits
                    // until it returns; a RemoteException is printed and the message is lost.
                    displayer.notify(displayId, message.getContent(), callback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else {
                LogUtils.logDebug("gamesdk", "mMessageDisplyer is null, ignore the message");
            }
        }
    }

    private class DisplayHandler extends Handler {

        @Override
        public void handleMessage(Message message) {
            if (message.what == 0) {
                bindService();
            }
        }
    }

    private class DisplayConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            LogUtils.logDebug("gamesdk", "onServiceConnected");
            synchronized (lock) {
                displayer = IMessageDisplayer.Stub.asInterface(iBinder);
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            LogUtils.logDebug("gamesdk", "onServiceDisconnected " + componentName);
            synchronized (lock) {
                displayer = null;
            }
            // Retry binding a limited number of times
            if (handler != null && retryCount < 4) {
                // retryCount only grows, so at most four rebinds are ever scheduled for the
                // singleton; removing pending message 0 first keeps a single rebind queued, 10 s
                // after the latest disconnect.
                handler.removeMessages(0);
                handler.sendEmptyMessageDelayed(0, 10000);
                retryCount++;
            }
        }
    }


    public void stop() {
    }
}
